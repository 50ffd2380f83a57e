// Stand-in for the car-sharing server's booking endpoints (search, create, modify) and the rental detail.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.LocalTime;
import java.time.OffsetDateTime;

/**
 * Bookings of the fleet in "vehicles" at the depots of "contextApp". A vehicle belongs to its
 * nearest depot and to the first vehicle type whose label its model name contains. A booking holds
 * its vehicle for [dateStart, dateEnd); bookings live in "bookings"."list".
 */
class BookingEndpoints {
    static void register(final StandInServer server) {
        final JsonObject data = server.data;

        // The first free vehicle for the exact slot is the solution; otherwise the same slot moved by
        // up to alternativeHours whole hours (later first, never into the past) gives the alternatives.
        server.route("POST", "api/v1\\.0/users/self/bookings/search", call -> {
            JsonObject criteria = call.json();
            OffsetDateTime start = OffsetDateTime.parse(criteria.get("dateStart").getAsString());
            OffsetDateTime end = OffsetDateTime.parse(criteria.get("dateEnd").getAsString());
            Long typeId = criteria.has("vehicleType") ? criteria.getAsJsonObject("vehicleType").get("id").getAsLong() : null;
            long depotId = criteria.get("idDeposit").getAsLong();
            long bookingId = criteria.has("idBooking") ? criteria.get("idBooking").getAsLong() : -1;
            JsonArray solutions = new JsonArray();
            JsonArray alternatives = new JsonArray();
            JsonObject exact = solution(data, depotId, typeId, start, end, bookingId);
            if (exact != null) {
                solutions.add(exact);
            } else {
                Duration length = Duration.between(start, end);
                int hours = bookings(data).get("alternativeHours").getAsInt();
                for (int shift = 1; shift <= hours; shift++) {
                    for (int sign = 1; sign >= -1; sign -= 2) {
                        OffsetDateTime moved = start.plusHours(sign * shift);
                        if (moved.isAfter(OffsetDateTime.now())) {
                            JsonObject alternative = solution(data, depotId, typeId, moved, moved.plus(length), bookingId);
                            if (alternative != null) {
                                alternatives.add(alternative);
                            }
                        }
                    }
                }
            }
            JsonObject reply = new JsonObject();
            reply.add("listaSoluzioni", solutions);
            reply.add("listaAlternative", alternatives);
            return StandInServer.Reply.ok(reply);
        });

        server.route("POST", "api/v1\\.0/users/self/bookings", call -> {
            JsonObject booking = new JsonObject();
            long bookingId = 1;
            for (JsonElement element : bookings(data).getAsJsonArray("list")) {
                bookingId = Math.max(bookingId, element.getAsJsonObject().get("bookingId").getAsLong() + 1);
            }
            booking.addProperty("bookingId", bookingId);
            booking.add("username", call.user.get("username"));
            if (!take(data, booking, call.json())) {
                return StandInServer.Reply.error(409, "SOLUTION_NOT_AVAILABLE");
            }
            bookings(data).getAsJsonArray("list").add(booking);
            return StandInServer.Reply.ok(booking);
        });

        // Moves the user's booking to the solution's slot; the old slot is freed.
        server.route("PUT", "api/v1\\.0/users/self/bookings/(\\d+)", call -> {
            JsonObject booking = null;
            for (JsonElement element : bookings(data).getAsJsonArray("list")) {
                JsonObject candidate = element.getAsJsonObject();
                if (candidate.get("bookingId").getAsString().equals(call.path.group(1))
                        && candidate.get("username").equals(call.user.get("username"))) {
                    booking = candidate;
                }
            }
            if (booking == null) {
                return StandInServer.Reply.error(404, "BOOKING_NOT_FOUND");
            }
            return take(data, booking, call.json()) ? StandInServer.Reply.ok(booking)
                    : StandInServer.Reply.error(409, "SOLUTION_NOT_AVAILABLE");
        });

        // The rental with its vehicle and the price so far: minutes count from dateStart once picked up.
        server.route("GET", "api/v1\\.0/users/self/rentals/(\\d+)/detail", call -> {
            JsonObject rental = MapEndpoints.rentalOf(data, call);
            if (rental == null) {
                return StandInServer.Reply.error(404, "RENTAL_NOT_FOUND");
            }
            JsonObject detail = rental.deepCopy();
            detail.add("vehicle", MapEndpoints.find(data.getAsJsonArray("vehicles"), "id", rental.get("vehicleId").getAsString()));
            double rate = bookings(data).get("pricePerMinute").getAsDouble();
            long minutes = "PICKUP".equals(rental.get("state").getAsString()) ? Duration.between(
                    OffsetDateTime.parse(rental.get("dateStart").getAsString()), OffsetDateTime.now()).toMinutes() : 0;
            detail.addProperty("pricePerMinute", rate);
            detail.addProperty("minutes", minutes);
            detail.addProperty("amount", minutes * rate);
            return StandInServer.Reply.ok(detail);
        });
    }

    /**
     * Gives the booking a free vehicle for the solution's depot, type and slot; false when none is free.
     */
    private static boolean take(JsonObject data, JsonObject booking, JsonObject solution) {
        OffsetDateTime start = OffsetDateTime.parse(solution.get("dataStart").getAsString());
        OffsetDateTime end = OffsetDateTime.parse(solution.get("dataEnd").getAsString());
        long depotId = solution.getAsJsonObject("deposits").get("id").getAsLong();
        long typeId = solution.getAsJsonObject("vehicleType").get("id").getAsLong();
        JsonObject vehicle = freeVehicle(data, depotId, typeId, start, end, booking.get("bookingId").getAsLong());
        if (vehicle == null) {
            return false;
        }
        booking.add("vehicleId", vehicle.get("id"));
        booking.addProperty("dateStart", start.format(MapEndpoints.ISO));
        booking.addProperty("dateEnd", end.format(MapEndpoints.ISO));
        return true;
    }

    /** The solution for one slot, or null when no vehicle fits it. */
    private static JsonObject solution(JsonObject data, long depotId, Long typeId, OffsetDateTime start,
                                       OffsetDateTime end, long bookingId) {
        JsonObject vehicle = freeVehicle(data, depotId, typeId, start, end, bookingId);
        if (vehicle == null) {
            return null;
        }
        JsonObject hours = bookings(data).getAsJsonObject("openingHours");
        LocalTime from = LocalTime.parse(hours.get("from").getAsString());
        LocalTime to = LocalTime.parse(hours.get("to").getAsString());
        boolean closed = start.toLocalTime().isBefore(from) || start.toLocalTime().isAfter(to)
                || end.toLocalTime().isBefore(from) || end.toLocalTime().isAfter(to);
        JsonObject solution = new JsonObject();
        solution.addProperty("dataStart", start.format(MapEndpoints.ISO));
        solution.addProperty("dataEnd", end.format(MapEndpoints.ISO));
        solution.addProperty("daAutorizzare", closed);
        solution.add("vehicleType", typeOf(data, vehicle));
        solution.add("deposits", byId(contextApp(data).getAsJsonArray("depots"), depotId));
        return solution;
    }

    /**
     * A vehicle of the depot (and of the type, when given) that no other booking holds during the
     * slot, or null.
     */
    private static JsonObject freeVehicle(JsonObject data, long depotId, Long typeId, OffsetDateTime start,
                                          OffsetDateTime end, long bookingId) {
        for (JsonElement element : data.getAsJsonArray("vehicles")) {
            JsonObject vehicle = element.getAsJsonObject();
            JsonObject type = typeOf(data, vehicle);
            if (type == null || (typeId != null && type.get("id").getAsLong() != typeId)
                    || nearestDepot(data, vehicle) != depotId) {
                continue;
            }
            boolean free = true;
            for (JsonElement other : bookings(data).getAsJsonArray("list")) {
                JsonObject booking = other.getAsJsonObject();
                free &= booking.get("bookingId").getAsLong() == bookingId
                        || !booking.get("vehicleId").equals(vehicle.get("id"))
                        || !start.isBefore(OffsetDateTime.parse(booking.get("dateEnd").getAsString()))
                        || !end.isAfter(OffsetDateTime.parse(booking.get("dateStart").getAsString()));
            }
            if (free) {
                return vehicle;
            }
        }
        return null;
    }

    /** The first vehicle type whose label the vehicle's model name contains, ignoring case, or null. */
    private static JsonObject typeOf(JsonObject data, JsonObject vehicle) {
        String model = vehicle.getAsJsonObject("vehicleModel").get("name").getAsString().toLowerCase();
        for (JsonElement type : contextApp(data).getAsJsonArray("vehicleTypes")) {
            if (model.contains(type.getAsJsonObject().get("label").getAsString().toLowerCase())) {
                return type.getAsJsonObject();
            }
        }
        return null;
    }

    private static long nearestDepot(JsonObject data, JsonObject vehicle) {
        JsonObject status = vehicle.getAsJsonObject("currentVehicleStatus");
        long nearest = -1;
        double best = Double.MAX_VALUE;
        for (JsonElement element : contextApp(data).getAsJsonArray("depots")) {
            JsonObject depot = element.getAsJsonObject();
            double metres = MapEndpoints.distance(status.get("latitude").getAsDouble(),
                    status.get("longitude").getAsDouble(), depot.get("lat").getAsDouble(), depot.get("lng").getAsDouble());
            if (metres < best) {
                best = metres;
                nearest = depot.get("id").getAsLong();
            }
        }
        return nearest;
    }

    private static JsonObject byId(JsonArray array, long id) {
        for (JsonElement element : array) {
            if (element.getAsJsonObject().get("id").getAsLong() == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject bookings(JsonObject data) {
        return data.getAsJsonObject("bookings");
    }

    private static JsonObject contextApp(JsonObject data) {
        return data.getAsJsonObject("contextApp");
    }
}
