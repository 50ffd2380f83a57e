// Stand-in for the car-sharing server's minor-issue endpoint.
package standin;

import com.google.gson.JsonObject;

/**
 * Keeps the minor issues reported on the signed-in user's rentals in "minorIssues".
 */
class OtherEndpoints {

    static void register(final StandInServer server) {
        final JsonObject data = server.data;

        server.route("POST", "api/v1\\.0/users/self/rentals/(\\d+)/minor_issues", call -> {
            if (MapEndpoints.rentalOf(data, call) == null) {
                return StandInServer.Reply.error(404, "RENTAL_NOT_FOUND");
            }
            // The body is the issue with its rentalId; the reporting user is added.
            JsonObject issue = call.json();
            issue.add("username", call.user.get("username"));
            data.getAsJsonArray("minorIssues").add(issue);
            return StandInServer.Reply.ok(issue);
        });
    }
}
