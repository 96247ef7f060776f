package stubs.devices;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.DatagramPacket;

/**
 * Stand-in for a device answering the device finder (tests only, loopback only): it answers a
 * query {"Query": {"DeviceFamily", "ReplyOnPort", "ExcludeList"}, "V"} broadcast to UDP 50052
 * that asks for its family (or "all") and does not exclude its id, with its DeviceResponse JSON
 * {"Response": {...}, "V": 1} on the sender's address at the query's ReplyOnPort.
 */
public class DeviceFinderStandIn extends UdpDeviceStandIn {

    public static final int PORT = 50052;

    private final String family;
    private final String id;
    private final String label;

    public DeviceFinderStandIn(String family, String id, String label) throws IOException {
        super(PORT);
        this.family = family;
        this.id = id;
        this.label = label;
        start();
    }

    @Override
    JsonObject answer(JsonObject request) {
        JsonObject query = request.getAsJsonObject("Query");
        String asked = query.get("DeviceFamily").getAsString();
        if (!asked.equals(family) && !asked.equals("all")) {
            return null;
        }
        if (query.has("ExcludeList") && query.get("ExcludeList").isJsonArray()) {
            for (JsonElement excluded : query.getAsJsonArray("ExcludeList")) {
                if (id.equals(excluded.getAsString())) {
                    return null;
                }
            }
        }
        JsonObject response = new JsonObject();
        response.addProperty("DeviceFamily", family);
        response.addProperty("Model", family);
        response.addProperty("Label", label);
        response.addProperty("Id", id);
        response.addProperty("Software", "1.0.0");
        response.addProperty("Hardware", "1");
        response.add("Services", new JsonObject());
        JsonObject reply = new JsonObject();
        reply.add("Response", response);
        reply.addProperty("V", 1);
        return reply;
    }

    @Override
    int replyPort(JsonObject request, DatagramPacket packet) {
        return request.getAsJsonObject("Query").get("ReplyOnPort").getAsInt();
    }
}
