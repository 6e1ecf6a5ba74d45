package host;

import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the device's log tool, which acts on the property persist.asus.savelogs. Asked with
 * 1, 4 or 5 it writes log files into a new folder under ASUS/LogUploader (4 also modem/ and
 * TCPdump/, 5 enduserlog/), then broadcasts com.teltario.savelogs.completed; reset to 0 it
 * broadcasts com.teltario.removelogs.completed. The device runs it as a daemon; here the host
 * calls poll() to let it look at the property.
 */
public final class LogTool {
    public static final String LOG_DIR = "/data/media/0/ASUS/LogUploader";
    private static String last = "0";

    private LogTool() {
    }

    /** Forgets the last request, as after a reboot. */
    public static void reset() {
        last = "0";
    }

    /** Acts on a change of persist.asus.savelogs since the last poll; returns whether it acted. */
    public static boolean poll(Context context) throws IOException {
        String mode = SystemProperties.get("persist.asus.savelogs", "0");
        if (mode.equals(last)) {
            return false;
        }
        last = mode;
        String time = new SimpleDateFormat("yyyy_MMdd_HHmmss").format(new Date());
        switch (mode) {
            case "0":
                context.sendBroadcast(new Intent("com.teltario.removelogs.completed"));
                return true;
            case "5":
                write(LOG_DIR + "/enduserlog", "enduser_" + time + ".txt", "end-user log " + time);
                break;
            case "4":
                write(LOG_DIR + "/modem", "modem_" + time + ".log", "modem log " + time);
                write(LOG_DIR + "/TCPdump", "tcpdump_" + time + ".pcap", "tcpdump " + time);
                // fall through: 4 copies the general logs too
            case "1":
                write(LOG_DIR + "/logs_" + time, "logcat.txt", "logcat " + time);
                write(LOG_DIR + "/logs_" + time, "dmesg.txt", "dmesg " + time);
                break;
            default:
                return false;
        }
        context.sendBroadcast(new Intent("com.teltario.savelogs.completed"));
        return true;
    }

    private static void write(String dir, String name, String text) throws IOException {
        new File(dir).mkdirs();
        FileWriter writer = new FileWriter(new File(dir, name));
        for (int line = 1; line <= 50; line++) {
            writer.write(text + " line " + line + "\n");
        }
        writer.close();
    }
}
