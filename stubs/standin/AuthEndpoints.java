// Stand-in for the car-sharing server's OAuth token service, user state, platform settings and app context.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

/**
 * Users sign in with the password grant of oauth/token against "users"; each user record keeps its
 * live tokens in "tokens" ({accessToken, refreshToken, expiresAt} in epoch ms). An access token lives
 * "settings"."accessTokenExpiresIn" seconds. Token calls need Basic auth of "settings"."clientId".
 */
class AuthEndpoints {

    static void register(final StandInServer server) {
        final JsonObject data = server.data;

        server.route("POST", "oauth/token", call -> {
            JsonObject settings = data.getAsJsonObject("settings");
            String client = settings.get("clientId").getAsString() + ":";
            if (!("Basic " + Base64.getEncoder().encodeToString(client.getBytes(StandardCharsets.UTF_8))).equals(call.authorization))
                return StandInServer.Reply.json(401, oauthError("invalid_client"));
            Map<String, String> form = call.form();
            if ("password".equals(form.get("grant_type"))) {
                for (JsonElement user : data.getAsJsonArray("users"))
                    if (user.getAsJsonObject().get("username").getAsString().equals(form.get("username"))
                            && user.getAsJsonObject().get("password").getAsString().equals(form.get("password")))
                        return StandInServer.Reply.ok(issue(settings, user.getAsJsonObject(), null));
            } else if ("refresh_token".equals(form.get("grant_type"))) {
                for (JsonElement user : data.getAsJsonArray("users"))
                    for (JsonElement token : tokens(user.getAsJsonObject()))
                        if (token.getAsJsonObject().get("refreshToken").getAsString().equals(form.get("refresh_token")))
                            return StandInServer.Reply.ok(issue(settings, user.getAsJsonObject(), token));
            }
            return StandInServer.Reply.json(400, oauthError("invalid_grant"));
        });

        // Drops the tokens named in the JSON body, whoever holds them.
        server.route("POST", "oauth/revoke", call -> {
            JsonObject body = call.json();
            for (JsonElement user : data.getAsJsonArray("users")) {
                JsonArray tokens = tokens(user.getAsJsonObject());
                for (int i = tokens.size() - 1; i >= 0; i--) {
                    JsonObject token = tokens.get(i).getAsJsonObject();
                    if (token.get("accessToken").equals(body.get("access_token"))
                            || token.get("refreshToken").equals(body.get("refresh_token")))
                        tokens.remove(i);
                }
            }
            return StandInServer.Reply.ok(new JsonObject());
        });

        // The active rental (PRE_PICKUP or PICKUP) and the last booking of the user, the server time
        // and the app version the server asks for.
        server.route("GET", "api/v1\\.0/users/self/state", call -> {
            JsonObject settings = data.getAsJsonObject("settings");
            String username = call.user.get("username").getAsString();
            JsonObject state = new JsonObject();
            JsonObject rental = MapEndpoints.activeRental(data, username);
            state.add("idRental", rental == null ? null : rental.get("rentalId"));
            state.add("idBooking", null);
            for (JsonElement booking : data.getAsJsonObject("bookings").getAsJsonArray("list"))
                if (booking.getAsJsonObject().get("username").getAsString().equals(username))
                    state.add("idBooking", booking.getAsJsonObject().get("bookingId"));
            state.addProperty("serverTime", OffsetDateTime.now().format(MapEndpoints.ISO));
            state.add("lastAppVersion", settings.get("lastAppVersion"));
            state.add("lastAppVersionMandatory", settings.get("lastAppVersionMandatory"));
            return StandInServer.Reply.ok(state);
        });

        server.route("GET", "api/v1\\.0/users/self/platforms/ANDROID/settings",
                call -> StandInServer.Reply.ok(platformSettings(call.user)));

        // Stores the push id and the app version that are sent.
        server.route("PUT", "api/v1\\.0/users/self/platforms/ANDROID/settings", call -> {
            JsonObject body = call.json();
            for (String key : new String[] {"mobilePushNotificationId", "appVersion"})
                if (body.has(key))
                    call.user.add(key, body.get(key));
            return StandInServer.Reply.ok(platformSettings(call.user));
        });

        server.route("GET", "api/v1\\.0/context", call -> StandInServer.Reply.ok(data.getAsJsonObject("contextApp")));
    }

    /** The user holding this live bearer token, or null. */
    static JsonObject userOf(StandInServer server, String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer "))
            return null;
        String accessToken = authorization.substring("Bearer ".length());
        for (JsonElement user : server.data.getAsJsonArray("users"))
            for (JsonElement token : tokens(user.getAsJsonObject()))
                if (token.getAsJsonObject().get("accessToken").getAsString().equals(accessToken)
                        && token.getAsJsonObject().get("expiresAt").getAsLong() > System.currentTimeMillis())
                    return user.getAsJsonObject();
        return null;
    }

    /** New tokens for the user, replacing the refreshed ones if given. */
    private static JsonObject issue(JsonObject settings, JsonObject user, JsonElement refreshed) {
        long expiresIn = settings.get("accessTokenExpiresIn").getAsLong();
        JsonObject token = new JsonObject();
        token.addProperty("accessToken", UUID.randomUUID().toString());
        token.addProperty("refreshToken", UUID.randomUUID().toString());
        token.addProperty("expiresAt", System.currentTimeMillis() + expiresIn * 1000L);
        tokens(user).remove(refreshed);
        tokens(user).add(token);
        JsonObject answer = new JsonObject();
        answer.add("access_token", token.get("accessToken"));
        answer.add("refresh_token", token.get("refreshToken"));
        answer.addProperty("expires_in", expiresIn);
        return answer;
    }

    private static JsonArray tokens(JsonObject user) {
        if (!user.has("tokens"))
            user.add("tokens", new JsonArray());
        return user.getAsJsonArray("tokens");
    }

    private static JsonObject platformSettings(JsonObject user) {
        JsonObject settings = new JsonObject();
        for (String key : new String[] {"passwordModified", "mobilePushNotificationId", "repeatTour"})
            settings.add(key, user.get(key));
        return settings;
    }

    private static JsonObject oauthError(String error) {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        return body;
    }
}
