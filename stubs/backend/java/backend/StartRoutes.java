package backend;

import com.google.gson.JsonObject;

/**
 * Part of the backend stand-in ({@link BackendStub}).
 * GET /v1/on_start: whether the app must update (its "appversion" header against
 * {@link #minAppVersion}), whether the stored login must go (a "userid" header that names no
 * user), and which login options show.
 */
public final class StartRoutes {
    public int minAppVersion = 0;
    public boolean facebookLogin = true;
    public boolean googleLogin = true;
    public boolean emailLogin = true;
    public boolean guestLogin = true;

    StartRoutes(BackendStub backend) {
        backend.on("GET", "/v1/on_start", request -> {
            String version = request.header("appversion");
            String userId = request.header("userid");
            JsonObject reply = new JsonObject();
            reply.addProperty("status", 0);
            reply.addProperty("force_update", version != null && Integer.parseInt(version) < minAppVersion);
            reply.addProperty("doLogout", userId != null && !userId.isEmpty() && request.user() == null);
            reply.addProperty("facebookLogin", facebookLogin);
            reply.addProperty("googleLogin", googleLogin);
            reply.addProperty("emailLogin", emailLogin);
            reply.addProperty("guestLogin", guestLogin);
            return reply;
        });
    }
}
