// Stand-in for the car-sharing server's map endpoints (vehicles, parking lots, chargers, rentals, notifications) and the directions service.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;

/**
 * Vehicles, parking lots, chargers, rentals and notifications from the live data, and a straight
 * route for the directions service.
 */
class MapEndpoints {
    /** Chargers within this distance of the asked point are returned. */
    static final double CHARGER_RADIUS_METRES = 5000;
    /** Average speed a route's duration is worked out with (30 km/h). */
    static final double ROUTE_SPEED_METRES_PER_SECOND = 30000.0 / 3600.0;
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    static void register(final StandInServer server) {
        final JsonObject data = server.data;

        server.route("GET", "api/v1\\.0/vehicles/availables", call -> {
            JsonArray available = new JsonArray();
            for (JsonElement vehicle : data.getAsJsonArray("vehicles")) {
                if ("AVAILABLE".equals(vehicle.getAsJsonObject().get("status").getAsString())) {
                    available.add(vehicle);
                }
            }
            return list(available);
        });

        server.route("GET", "api/v1\\.0/vehicles/(?!availables$)([^/]+)", call -> {
            JsonObject vehicle = find(data.getAsJsonArray("vehicles"), "id", call.path.group(1));
            return vehicle == null ? StandInServer.Reply.error(404, "VEHICLE_NOT_EXISTS") : StandInServer.Reply.ok(vehicle);
        });

        // The shape is kept as an object in data.json and sent as GeoJSON text.
        server.route("GET", "api/v1\\.0/parking_lots", call -> {
            JsonArray lots = new JsonArray();
            for (JsonElement element : data.getAsJsonArray("parkingLots")) {
                JsonObject lot = element.getAsJsonObject().deepCopy();
                lot.addProperty("shape", lot.get("shape").toString());
                lots.add(lot);
            }
            return list(lots);
        });

        server.route("GET", "api/v1\\.0/chargers", call -> {
            double lat = Double.parseDouble(call.query.get("lat"));
            double lng = Double.parseDouble(call.query.get("lng"));
            JsonArray near = new JsonArray();
            for (JsonElement element : data.getAsJsonArray("chargers")) {
                JsonObject charger = element.getAsJsonObject();
                if (distance(lat, lng, charger.get("lat").getAsDouble(), charger.get("lon").getAsDouble())
                        <= CHARGER_RADIUS_METRES) {
                    near.add(charger);
                }
            }
            return list(near);
        });

        // Books the vehicle with the given plate: the vehicle leaves the available list.
        server.route("POST", "api/v1\\.0/users/self/rentals", call -> {
            JsonObject request = call.json();
            String username = call.user.get("username").getAsString();
            if (insolvent(call.user)) {
                return StandInServer.Reply.error(402, "INSOLVENT_USER");
            }
            if (activeRental(data, username) != null) {
                return StandInServer.Reply.error(409, "USER_NOT_AUTHORIZED");
            }
            JsonObject vehicle = find(data.getAsJsonArray("vehicles"), "plate", request.get("plate").getAsString());
            if (vehicle == null) {
                return StandInServer.Reply.error(404, "VEHICLE_NOT_CORRESPONDING");
            }
            if (!"AVAILABLE".equals(vehicle.get("status").getAsString())) {
                return StandInServer.Reply.error(409, "VEHICLE_NOT_AVAILABLE");
            }
            long rentalId = 1;
            for (JsonElement rental : data.getAsJsonArray("rentals")) {
                rentalId = Math.max(rentalId, rental.getAsJsonObject().get("rentalId").getAsLong() + 1);
            }
            JsonObject rental = new JsonObject();
            rental.addProperty("rentalId", rentalId);
            rental.addProperty("username", username);
            rental.add("vehicleId", vehicle.get("id"));
            rental.add("plate", vehicle.get("plate"));
            rental.addProperty("state", request.get("type").getAsString());
            rental.addProperty("dateStart", OffsetDateTime.now(ZoneOffset.UTC).format(ISO));
            data.getAsJsonArray("rentals").add(rental);
            vehicle.addProperty("status", "BOOKED");
            return StandInServer.Reply.ok(rental);
        });

        server.route("GET", "api/v1\\.0/users/self/rentals/(\\d+)", call -> {
            JsonObject rental = rentalOf(data, call);
            return rental == null ? StandInServer.Reply.error(404, "RENTAL_NOT_FOUND") : StandInServer.Reply.ok(rental);
        });

        // Cancels a booking: the vehicle comes back to the available list.
        server.route("DELETE", "api/v1\\.0/users/self/rentals/(\\d+)", call -> {
            JsonObject rental = rentalOf(data, call);
            if (rental == null) {
                return StandInServer.Reply.error(404, "RENTAL_NOT_FOUND");
            }
            if (!"PRE_PICKUP".equals(rental.get("state").getAsString())) {
                return StandInServer.Reply.error(409, "RENTAL_NOT_CANCELLABLE");
            }
            if (!rental.get("plate").getAsString().equalsIgnoreCase(call.query.get("plate"))) {
                return StandInServer.Reply.error(409, "VEHICLE_NOT_CORRESPONDING");
            }
            rental.addProperty("state", "CANCELLED");
            find(data.getAsJsonArray("vehicles"), "id", rental.get("vehicleId").getAsString())
                    .addProperty("status", "AVAILABLE");
            return StandInServer.Reply.ok(rental);
        });

        // The query is a list of field==value conditions joined by '&', all of which must hold.
        server.route("GET", "api/v1\\.0/users/self/notifications", call -> {
            String username = call.user.get("username").getAsString();
            JsonArray found = new JsonArray();
            for (JsonElement element : data.getAsJsonArray("notifications")) {
                JsonObject notification = element.getAsJsonObject();
                boolean matches = notification.get("username").getAsString().equals(username);
                for (Map.Entry<String, String> parameter : call.query.entrySet()) {
                    String condition = "query".equals(parameter.getKey()) ? parameter.getValue()
                            : parameter.getKey() + "=" + parameter.getValue();
                    String[] fieldValue = condition.split("==", 2);
                    matches &= fieldValue.length == 2 && notification.has(fieldValue[0])
                            && notification.get(fieldValue[0]).getAsString().equals(fieldValue[1]);
                }
                if (matches) {
                    found.add(notification);
                }
            }
            return list(found);
        });

        server.route("PUT", "api/v1\\.0/users/self/notifications/(\\d+)/isRead", call -> {
            JsonObject notification = find(data.getAsJsonArray("notifications"), "idNotification", call.path.group(1));
            if (notification == null
                    || !notification.get("username").getAsString().equals(call.user.get("username").getAsString())) {
                return StandInServer.Reply.error(404, "NOTIFICATION_NOT_FOUND");
            }
            notification.add("isRead", call.json().get("value"));
            return StandInServer.Reply.ok(new JsonObject());
        });

        // A straight route between origin and destination ("lat,lng" each).
        server.route("GET", "maps/api/directions/json", call -> {
            // Only "lat,lng" pairs are read here, while the Google Directions API also takes
            // addresses and place ids; the answer holds one straight leg with just distance and
            // duration values and an overview polyline, not a road-following route with steps.
            String[] origin = call.query.get("origin").split(",");
            String[] destination = call.query.get("destination").split(",");
            double[] points = {Double.parseDouble(origin[0]), Double.parseDouble(origin[1]),
                    Double.parseDouble(destination[0]), Double.parseDouble(destination[1])};
            long metres = Math.round(distance(points[0], points[1], points[2], points[3]));
            JsonObject leg = new JsonObject();
            leg.add("distance", value(metres));
            // Duration is the straight-line distance at a fixed 30 km/h. For example, 5000 m gives
            // 5000 / 8.33 = 600 s. The Directions API instead estimates travel time along the
            // roads it routes over.
            leg.add("duration", value(Math.round(metres / ROUTE_SPEED_METRES_PER_SECOND)));
            JsonArray legs = new JsonArray();
            legs.add(leg);
            JsonObject polyline = new JsonObject();
            polyline.addProperty("points", encodePolyline(points));
            JsonObject route = new JsonObject();
            route.add("overview_polyline", polyline);
            route.add("legs", legs);
            JsonArray routes = new JsonArray();
            routes.add(route);
            JsonObject reply = new JsonObject();
            reply.add("routes", routes);
            reply.addProperty("status", "OK");
            return StandInServer.Reply.ok(reply);
        });
    }

    /** The rental of the signed-in user in the PRE_PICKUP or PICKUP state, or null. */
    static JsonObject activeRental(JsonObject data, String username) {
        for (JsonElement element : data.getAsJsonArray("rentals")) {
            JsonObject rental = element.getAsJsonObject();
            String state = rental.get("state").getAsString();
            if (rental.get("username").getAsString().equals(username)
                    && ("PRE_PICKUP".equals(state) || "PICKUP".equals(state))) {
                return rental;
            }
        }
        return null;
    }

    /** The signed-in user's rental with the path's id, or null. */
    static JsonObject rentalOf(JsonObject data, StandInServer.Call call) {
        JsonObject rental = find(data.getAsJsonArray("rentals"), "rentalId", call.path.group(1));
        boolean own = rental != null
                && rental.get("username").getAsString().equals(call.user.get("username").getAsString());
        return own ? rental : null;
    }

    static boolean insolvent(JsonObject user) {
        return user.has("insolvent") && user.get("insolvent").getAsBoolean();
    }

    /** The first object whose key has the value, ignoring case, or null. */
    static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement element : array) {
            JsonObject object = element.getAsJsonObject();
            if (object.has(key) && object.get(key).getAsString().equalsIgnoreCase(value)) {
                return object;
            }
        }
        return null;
    }

    private static StandInServer.Reply list(JsonArray items) {
        JsonObject reply = new JsonObject();
        reply.add("data", items);
        return StandInServer.Reply.ok(reply);
    }

    private static JsonObject value(long number) {
        JsonObject object = new JsonObject();
        object.add("value", new JsonPrimitive(number));
        return object;
    }

    /** Haversine distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The encoded polyline format: each lat/lng in 1e-5 degrees, as a delta from the previous point. */
    static String encodePolyline(double[] latLngs) {
        StringBuilder encoded = new StringBuilder();
        long[] previous = {0, 0};
        for (int i = 0; i < latLngs.length; i++) {
            long current = Math.round(latLngs[i] * 1e5);
            long delta = current - previous[i % 2];
            previous[i % 2] = current;
            long bits = delta < 0 ? ~(delta << 1) : delta << 1;
            while (bits >= 0x20) {
                encoded.append((char) ((0x20 | (bits & 0x1f)) + 63));
                bits >>= 5;
            }
            encoded.append((char) (bits + 63));
        }
        return encoded.toString();
    }
}
