// Stand-in for the car-sharing server's pickup and drop-off endpoints (start, cancel, confirm, unlock, end a rental).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Pickup of the user's booked vehicle (by QR code or plate), its cancellation, its confirmation
 * with the damage report, the unlock retry, and the drop-off inside a parking lot. The QR code on
 * a vehicle carries its plate.
 */
class PickupEndpoints {
    /** The user must stand within this distance of the vehicle, plus the fix's accuracy. */
    static final double PICKUP_RADIUS_METRES = 100;

    static void register(final StandInServer server) {
        final JsonObject data = server.data;

        // Starts the pickup of the booked vehicle: body {qrCodes: [...]} or {plate}, with latitude,
        // longitude and accuracy. The rental stays PRE_PICKUP until it is confirmed.
        server.route("POST", "api/v1\\.0/users/self/rentals/pickup", call -> {
            JsonObject request = call.json();
            if (MapEndpoints.insolvent(call.user)) {
                return StandInServer.Reply.error(402, "INSOLVENT_USER");
            }
            JsonObject rental = MapEndpoints.activeRental(data, call.user.get("username").getAsString());
            if (rental == null || !"PRE_PICKUP".equals(rental.get("state").getAsString())) {
                return StandInServer.Reply.error(409, "VEICOLO_NON_CORRISPONDENTE");
            }
            JsonObject vehicle = MapEndpoints.find(data.getAsJsonArray("vehicles"), "id", rental.get("vehicleId").getAsString());
            if (vehicle == null) {
                return StandInServer.Reply.error(404, "VEHICLE_NOT_EXISTS");
            }
            String error = codeError(data, vehicle, request);
            if (error != null) {
                return StandInServer.Reply.error(409, error);
            }
            JsonObject status = vehicle.getAsJsonObject("currentVehicleStatus");
            double metres = MapEndpoints.distance(request.get("latitude").getAsDouble(),
                    request.get("longitude").getAsDouble(), status.get("latitude").getAsDouble(),
                    status.get("longitude").getAsDouble());
            if (metres > PICKUP_RADIUS_METRES + request.get("accuracy").getAsDouble()) {
                return StandInServer.Reply.error(409, "USER_FAR_AWAY_FROM_VEHICLE");
            }
            return StandInServer.Reply.ok(rental);
        });

        // Cancels a pickup not yet ended: body {qrCode} or {plate} of the rental's vehicle. The
        // rental is CANCELLED and the vehicle available again.
        server.route("POST", "api/v1\\.0/users/self/rentals/(-?\\d+)/pickup/cancel", call -> {
            JsonObject rental = ownActiveRental(data, call);
            if (rental == null) {
                return StandInServer.Reply.error(404, "RENTAL_NOT_FOUND");
            }
            JsonObject vehicle = MapEndpoints.find(data.getAsJsonArray("vehicles"), "id", rental.get("vehicleId").getAsString());
            String error = codeError(data, vehicle, call.json());
            if (error != null) {
                return StandInServer.Reply.error(409,
                        "VEHICLE_NOT_CORRESPONDING".equals(error) ? "VEICOLO_NON_CORRISPONDENTE" : error);
            }
            rental.addProperty("state", "CANCELLED");
            vehicle.addProperty("status", "AVAILABLE");
            return StandInServer.Reply.ok(rental);
        });

        // Confirms the pickup (body {type: "PICKUP", report}): the rental becomes PICKUP and the
        // vehicle RENTED.
        server.route("POST", "api/v1\\.0/users/self/rentals/(-?\\d+)/confirmation", call -> {
            JsonObject request = call.json();
            JsonObject rental = ownActiveRental(data, call);
            if (rental == null || !"PRE_PICKUP".equals(rental.get("state").getAsString())) {
                return StandInServer.Reply.error(409, "RENTAL_NOT_IN_PICKUP");
            }
            if (!"PICKUP".equals(request.get("type").getAsString())) {
                return StandInServer.Reply.error(400, "TYPE_NOT_SUPPORTED");
            }
            rental.addProperty("state", "PICKUP");
            MapEndpoints.find(data.getAsJsonArray("vehicles"), "id", rental.get("vehicleId").getAsString())
                    .addProperty("status", "RENTED");
            return StandInServer.Reply.ok(rental);
        });

        // Unlocks the rental's vehicle again; the answer holds the rental id.
        server.route("POST", "api/v1\\.0/users/self/rentals/(-?\\d+)/unlock", call -> {
            JsonObject rental = ownActiveRental(data, call);
            if (rental == null) {
                return StandInServer.Reply.error(404, "RENTAL_NOT_FOUND");
            }
            JsonObject reply = new JsonObject();
            reply.add("rentalId", rental.get("rentalId"));
            return StandInServer.Reply.ok(reply);
        });

        // Ends the picked-up rental of the vehicle with the given plate where it stands: body
        // {plate, report, latitude, longitude, accuracy}. The position must lie in a parking lot;
        // the vehicle is then available there.
        server.route("POST", "api/v1\\.0/users/self/rentals/dropoff", call -> {
            JsonObject request = call.json();
            if (MapEndpoints.insolvent(call.user)) {
                return StandInServer.Reply.error(402, "INSOLVENT_USER");
            }
            JsonObject rental = MapEndpoints.activeRental(data, call.user.get("username").getAsString());
            if (rental == null || !"PICKUP".equals(rental.get("state").getAsString())
                    || !rental.get("plate").getAsString().equalsIgnoreCase(text(request, "plate"))) {
                return StandInServer.Reply.error(409, "TARGA_ERRATA");
            }
            double lat = request.get("latitude").getAsDouble();
            double lng = request.get("longitude").getAsDouble();
            JsonObject lot = parkingLotAt(data, lat, lng);
            if (lot == null) {
                return StandInServer.Reply.error(409, "VEHICLE_FAR_FROM_PARKINGLOT");
            }
            rental.addProperty("state", "ENDED");
            JsonObject vehicle = MapEndpoints.find(data.getAsJsonArray("vehicles"), "id", rental.get("vehicleId").getAsString());
            vehicle.addProperty("status", "AVAILABLE");
            JsonObject status = vehicle.getAsJsonObject("currentVehicleStatus");
            status.addProperty("latitude", lat);
            status.addProperty("longitude", lng);
            if (lot.has("address")) {
                vehicle.getAsJsonObject("currentParkingLot").add("address", lot.get("address"));
            }
            return StandInServer.Reply.ok(rental);
        });
    }

    /**
     * Checks the QR codes ("qrCodes") or the plate ("plate") of a request against the vehicle: null
     * when one matches its plate; VEHICLE_NOT_CORRESPONDING when one is another vehicle's plate;
     * otherwise QRCODE_ERRATO or TARGA_ERRATA.
     */
    static String codeError(JsonObject data, JsonObject vehicle, JsonObject request) {
        // A request without a plate is a QR code one, even when no code was scanned.
        boolean byQrCode = !request.has("plate");
        JsonArray codes = new JsonArray();
        if (request.has("qrCodes") && request.get("qrCodes").isJsonArray()) {
            codes = request.getAsJsonArray("qrCodes");
        } else if (text(request, byQrCode ? "qrCode" : "plate") != null) {
            codes.add(text(request, byQrCode ? "qrCode" : "plate"));
        }
        boolean other = false;
        for (JsonElement code : codes) {
            String value = code.getAsString().trim();
            if (value.equalsIgnoreCase(vehicle.get("plate").getAsString())) {
                return null;
            }
            other |= MapEndpoints.find(data.getAsJsonArray("vehicles"), "plate", value) != null;
        }
        return other ? "VEHICLE_NOT_CORRESPONDING" : byQrCode ? "QRCODE_ERRATO" : "TARGA_ERRATA";
    }

    /** The first parking lot whose polygon ([[[lng, lat], ...]]) holds the point, or null. */
    static JsonObject parkingLotAt(JsonObject data, double lat, double lng) {
        for (JsonElement element : data.getAsJsonArray("parkingLots")) {
            JsonArray ring = element.getAsJsonObject().getAsJsonObject("shape")
                    .getAsJsonArray("coordinates").get(0).getAsJsonArray();
            boolean inside = false;
            // Ray casting: count the edges a ray from the point eastwards crosses.
            for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
                double lngI = ring.get(i).getAsJsonArray().get(0).getAsDouble();
                double latI = ring.get(i).getAsJsonArray().get(1).getAsDouble();
                double lngJ = ring.get(j).getAsJsonArray().get(0).getAsDouble();
                double latJ = ring.get(j).getAsJsonArray().get(1).getAsDouble();
                if ((latI > lat) != (latJ > lat) && lng < (lngJ - lngI) * (lat - latI) / (latJ - latI) + lngI) {
                    inside = !inside;
                }
            }
            if (inside) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /** The signed-in user's rental with the path's id, if it is PRE_PICKUP or PICKUP. */
    private static JsonObject ownActiveRental(JsonObject data, StandInServer.Call call) {
        JsonObject rental = MapEndpoints.activeRental(data, call.user.get("username").getAsString());
        return rental != null && rental.get("rentalId").getAsString().equals(call.path.group(1)) ? rental : null;
    }

    private static String text(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
    }
}
