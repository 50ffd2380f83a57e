// Stand-in for the car-sharing server's minor-issue endpoint.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Keeps the minor issues reported on the signed-in user's rentals in "minorIssues".
 */
class OtherEndpoints {

    static void register(final StandInServer server) {
        final JsonObject data = server.data;

        server.route("POST", "api/v1\\.0/users/self/rentals/(\\d+)/minor_issues", call -> {
            String username = call.user.get("username").getAsString();
            long rentalId = Long.parseLong(call.path.group(1));
            if (!ownsRental(data, username, rentalId)) {
                return StandInServer.Reply.error(404, "RENTAL_NOT_FOUND");
            }
            JsonObject issue = call.json();
            issue.addProperty("rentalId", rentalId);
            issue.addProperty("username", username);
            data.getAsJsonArray("minorIssues").add(issue);
            return StandInServer.Reply.ok(issue);
        });
    }

    private static boolean ownsRental(JsonObject data, String username, long rentalId) {
        JsonArray rentals = data.getAsJsonArray("rentals");
        for (JsonElement element : rentals) {
            JsonObject rental = element.getAsJsonObject();
            if (rental.get("rentalId").getAsLong() == rentalId && rental.get("username").getAsString().equals(username)) {
                return true;
            }
        }
        return false;
    }
}
