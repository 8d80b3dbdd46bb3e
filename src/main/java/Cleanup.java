import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * The Bluetooth link between two phones (JSR-82, btspp). One phone offers the game's service and
 * waits, the other searches for phones, connects to the one picked and finds the service there.
 * During a match packets travel whole: each is sent as a length and its bytes, and load hands
 * back only packets that have fully arrived.
 */
public final class Cleanup implements DiscoveryListener, Runnable {
   /**
    * Host and joiner must use the same UUID; the false makes it a 128-bit UUID.
    */
   private static final UUID GAME_UUID = new UUID("C4AB0011B0117E11A4E5000000000001", false);
   /** Read by the menus: 0 while a task runs, 6 the device search ended, 2 it failed. */
   public static int taskStatus;
   /**
    * The one instance is both the discovery listener and the packet reader thread.
    */
   private static final Cleanup listener = new Cleanup();
   private static Vector devices = new Vector();
   private static String serviceUrl;
   /**
    * -1 means no service search is running; join waits until it is -1 again.
    */
   private static int serviceSearch = -1;
   private static boolean searching;
   private static StreamConnectionNotifier notifier;
   private static StreamConnection link;
   private static DataInputStream input;
   private static DataOutputStream output;
   private static ByteArrayOutputStream received = new ByteArrayOutputStream();
   private static boolean broken;

   private static DiscoveryAgent agent() throws IOException {
      return LocalDevice.getLocalDevice().getDiscoveryAgent();
   }

   /** Offers the game's service, waits for the other phone and starts the match as side 2. */
   public static void host() throws IOException {
      LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
      notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + GAME_UUID + ";name=NetCrabs");
      // Blocks until the other phone connects; closeAll closes the notifier to end the wait.
      StreamConnection connection = notifier.acceptAndOpen();
      // Closed right after the first connection, so only one phone can join.
      close(notifier);
      notifier = null;
      start(connection, 2);
   }

   /** Starts the device search; each phone found is listed, the end is told through taskStatus. */
   public static void startSearch() throws IOException {
      // A new list for each search, so join's index matches the menu items appended in
      // deviceDiscovered.
      devices = new Vector();
      searching = true;
      if (!agent().startInquiry(DiscoveryAgent.GIAC, listener)) {
         // Cleared so that cancelSearch does not cancel an inquiry that never started.
         searching = false;
         throw new IOException("search not started");
      }
   }

   /** Connects to the index-th phone found, finds the game's service and starts as side 3. */
   public static void join(int index) throws IOException {
      RemoteDevice device = (RemoteDevice) devices.elementAt(index);
      serviceUrl = null;
      // serviceSearchCompleted needs this lock, so its notifyAll can only come once wait has
      // released it.
      synchronized (listener) {
         serviceSearch = agent().searchServices(null, new UUID[]{GAME_UUID}, device, listener);
         // The loop also covers wakeups that come before the search has ended.
         while (serviceSearch >= 0) {
            try {
               listener.wait();
            } catch (InterruptedException e) {
            }
         }
      }

      // Still null when no record came back or the search failed.
      if (serviceUrl == null) {
         throw new IOException("no game on that phone");
      }

      start((StreamConnection) Connector.open(serviceUrl), 3);
   }

   private static void start(StreamConnection connection, int side) throws IOException {
      // Reset under the lock that the reader thread writes under.
      synchronized (received) {
         received.reset();
         broken = false;
      }
      link = connection;
      input = connection.openDataInputStream();
      output = connection.openDataOutputStream();
      new Thread(listener).start();
      HudRenderer.gameMode = side;
      GameUtil.nextState = 5;
   }

   /** Cancels the running search; the phones already listed stay. */
   public static void cancelSearch() {
      if (searching) {
         try {
            agent().cancelInquiry(listener);
         } catch (Exception e) {
         }
      }
   }

   /** Ends whatever the menus started: the search, the service search, the waiting host, a lost link. */
   public static void closeAll() {
      closeLink();
      cancelSearch();
      try {
         if (serviceSearch >= 0) {
            agent().cancelServiceSearch(serviceSearch);
         }
      } catch (Exception e) {
      }
      close(notifier);
      notifier = null;
   }

   /** Sends one packet; throws when the link is gone. */
   public static void send(byte[] packet) throws IOException {
      // A local copy, so a closeLink running at the same time cannot null it between the check and
      // the writes.
      DataOutputStream out = output;
      if (out == null || broken) {
         throw new IOException("link lost");
      }
      // The lock keeps one packet's length and bytes together when two threads send.
      synchronized (out) {
         out.writeShort(packet.length);
         out.write(packet);
         out.flush();
      }
   }

   /** Every whole packet received since the last call, back to back; throws once the link is gone. */
   public static byte[] receive() throws IOException {
      synchronized (received) {
         byte[] data = received.toByteArray();
         received.reset();
         // Bytes that arrived before the link broke are still handed out; the error comes only
         // once none are left.
         if (data.length == 0 && (broken || link == null)) {
            throw new IOException("link lost");
         }
         return data;
      }
   }

   /** Closes the match's link. */
   public static void closeLink() {
      Connection connection = link;
      // Cleared first so that receive reports the link lost.
      link = null;
      close(output);
      output = null;
      close(input);
      close(connection);
   }

   public static void shutdown() {
      closeAll();
   }

   private static void close(Object o) {
      try {
         if (o instanceof Connection) {
            ((Connection) o).close();
         } else if (o instanceof InputStream) {
            ((InputStream) o).close();
         } else if (o != null) {
            ((OutputStream) o).close();
         }
      } catch (Exception e) {
      }
   }

   /** Reads packets while the link lasts. */
   public void run() {
      // Each reader thread keeps the stream it began with.
      DataInputStream in = input;
      try {
         while (true) {
            // Lengths are read unsigned, 0 to 65535; a zero-length packet adds nothing.
            byte[] packet = new byte[in.readUnsignedShort()];
            in.readFully(packet);
            synchronized (received) {
               received.write(packet, 0, packet.length);
            }
         }
      } catch (Exception e) {
         synchronized (received) {
            // A reader of an older link failing after a new link started must not mark the new one
            // broken.
            if (in == input) {
               broken = true;
            }
         }
      }
   }

   public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
      String name = null;
      try {
         // On failure the device is still listed, with its name null.
         name = device.getFriendlyName(false);
      } catch (Exception e) {
      }
      // The device is stored before its menu item so both lists keep the same index.
      devices.addElement(device);
      MenuScreen.appendItem(name);
   }

   public void inquiryCompleted(int type) {
      searching = false;
      taskStatus = type == INQUIRY_ERROR ? 2 : 6;
   }

   public void servicesDiscovered(int transId, ServiceRecord[] records) {
      // Only the first URL is kept, across all calls for the search.
      for (int i = 0; i < records.length && serviceUrl == null; i++) {
         serviceUrl = records[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
      }
   }

   public void serviceSearchCompleted(int transId, int respCode) {
      synchronized (this) {
         // Setting -1 ends join's wait loop.
         serviceSearch = -1;
         notifyAll();
      }
   }
}
