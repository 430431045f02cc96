// Stand-in for Firebase Cloud Functions' callable: only "myAuthFunction", which answers a sync token for a uid.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

public class HttpsCallableReference {

    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        if (!"myAuthFunction".equals(name)) return Tasks.forException(new Exception("There is no function " + name + "."));
        Object uid = ((Map<?, ?>) data).get("uid");
        // JWT-shaped and unsigned: its payload names the uid, which SyncUser.logInAsync reads back
        String payload = new JSONObject(Collections.singletonMap("uid", uid)).toString();
        String token = encode("{\"alg\":\"none\"}") + "." + encode(payload) + ".";
        return Tasks.forResult(new HttpsCallableResult(Collections.singletonMap("token", token)));
    }

    private static String encode(String json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }
}
