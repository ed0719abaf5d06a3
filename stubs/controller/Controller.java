/*
 * A stand-in for the external Bluetooth controller, which cannot be had here. It is not part of
 * the game: it runs on its own JVM on BlueCove's emulated Bluetooth stack, offers the controller's
 * L2CAP service for the game to find, and sends the controller's frames for what is typed at its
 * console:
 *
 *   left, right, up, down   the stick pushed all the way that way
 *   center                  the stick let go
 *   press N, release N      button N (0..255) pressed or released
 *   quit                    stops the controller (end of input does too)
 *
 * Frames, one L2CAP packet each: 1 N (button N pressed), 2 N (button N released), 3 stick x y
 * minX maxX minY maxY (a byte, then big-endian shorts: the stick's position and raw ranges).
 */

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;

public final class Controller {
    /** The controller's service, as the game's unnamed.Context searches for it. */
    private static final String SERVICE = "5B1C0C7A9E2D4F3A8B6E0D1C2F3A4B5C";
    /** The stick's raw range is -RANGE..RANGE on both axes; y grows downwards. */
    private static final int RANGE = 127;

    /** The game's connection; null while no game is connected. */
    private static L2CAPConnection game;

    public static void main(String[] args) throws Exception {
        LocalDevice local = LocalDevice.getLocalDevice();
        local.setDiscoverable(DiscoveryAgent.GIAC);
        // The emulated stack's server needs TransmitMTU in its URL.
        final L2CAPConnectionNotifier notifier = (L2CAPConnectionNotifier) Connector.open(
                "btl2cap://localhost:" + SERVICE + ";name=Controller;ReceiveMTU=512;TransmitMTU=512");
        System.out.println("Controller " + local.getBluetoothAddress() + " is waiting for the game");
        Thread accept = new Thread() {
            public void run() {
                try {
                    while (true) {
                        L2CAPConnection connection = notifier.acceptAndOpen();
                        // The controller serves one game: a new one takes the place of the old.
                        close();
                        game = connection;
                        System.out.println("The game connected");
                    }
                } catch (IOException e) {
                    // The notifier was closed: the controller stops.
                }
            }
        };
        accept.setDaemon(true);
        accept.start();

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            String word = words[0];
            if (word.equals("quit")) {
                break;
            } else if (word.equals("left")) {
                stick(-RANGE, 0);
            } else if (word.equals("right")) {
                stick(RANGE, 0);
            } else if (word.equals("up")) {
                stick(0, -RANGE);
            } else if (word.equals("down")) {
                stick(0, RANGE);
            } else if (word.equals("center")) {
                stick(0, 0);
            } else if ((word.equals("press") || word.equals("release")) && words.length == 2 && words[1].matches("\\d{1,3}") && Integer.parseInt(words[1]) < 256) {
                send(new byte[] {(byte) (word.equals("press") ? 1 : 2), (byte) Integer.parseInt(words[1])});
            } else if (word.length() > 0) {
                System.out.println("left, right, up, down, center, press N, release N or quit");
            }
        }
        close();
        notifier.close();
        System.out.println("Controller stopped");
        System.exit(0);
    }

    private static void stick(int x, int y) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream frame = new DataOutputStream(bytes);
        frame.writeByte(3);
        frame.writeByte(0);
        frame.writeShort(x);
        frame.writeShort(y);
        frame.writeShort(-RANGE);
        frame.writeShort(RANGE);
        frame.writeShort(-RANGE);
        frame.writeShort(RANGE);
        send(bytes.toByteArray());
    }

    private static synchronized void send(byte[] frame) {
        if (game == null) {
            System.out.println("No game is connected");
            return;
        }
        try {
            game.send(frame);
        } catch (IOException e) {
            System.out.println("The game is gone");
            close();
        }
    }

    /** Closes the game's connection, if any. */
    private static synchronized void close() {
        if (game != null) {
            try {
                game.close();
            } catch (IOException e) {
            }
            game = null;
        }
    }
}
