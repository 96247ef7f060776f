package stubs.devices;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.Map;

/**
 * Stand-in for a data logger on the local network (tests only, loopback only): it answers the
 * logger request ({"...LoggerInfo": "all"}) broadcast to UDP 50049 with its DataLogger JSON
 * (LoggerInfo: UniqueID, SoftwareVersion, InstallWizard.CurrentPart) to the sender's address and
 * port.
 */
public class DataLoggerStandIn extends UdpDeviceStandIn {

    public static final int PORT = 50049;

    private final String uniqueId;
    private final int[] softwareVersion;
    private final int wizardPart;

    /**
     * @param uniqueId the logger's id
     * @param softwareVersion "major.minor.release-build"
     * @param wizardPart the current part of its installation wizard, 0 when none is under way
     */
    public DataLoggerStandIn(String uniqueId, String softwareVersion, int wizardPart) throws IOException {
        super(PORT);
        this.uniqueId = uniqueId;
        String[] parts = softwareVersion.split("[.-]");
        this.softwareVersion = new int[4];
        for (int k = 0; k < 4 && k < parts.length; k++) {
            this.softwareVersion[k] = Integer.parseInt(parts[k]);
        }
        this.wizardPart = wizardPart;
        start();
    }

    @Override
    JsonObject answer(JsonObject request) {
        for (Map.Entry<String, JsonElement> entry : request.entrySet()) {
            if (entry.getKey().endsWith("LoggerInfo") && "all".equals(entry.getValue().getAsString())) {
                JsonObject version = new JsonObject();
                version.addProperty("Major", softwareVersion[0]);
                version.addProperty("Minor", softwareVersion[1]);
                version.addProperty("Release", softwareVersion[2]);
                version.addProperty("Build", softwareVersion[3]);
                JsonObject wizard = new JsonObject();
                wizard.addProperty("CurrentPart", wizardPart);
                JsonObject info = new JsonObject();
                info.addProperty("UniqueID", uniqueId);
                info.add("SoftwareVersion", version);
                info.add("InstallWizard", wizard);
                JsonObject logger = new JsonObject();
                logger.add("LoggerInfo", info);
                return logger;
            }
        }
        return null;
    }

    @Override
    int replyPort(JsonObject request, DatagramPacket packet) {
        return packet.getPort();
    }
}
