// Stands in for the phone's end of an RFCOMM link to a coffee machine (a shadow of
// BluetoothSocket): connect() reaches the ClassicMachine in range with the socket's device, which
// takes the link or refuses it (connect then fails with an IOException, as on a phone); close()
// tells the machine the phone hung up. The bytes travel through ShadowBluetoothSocket's pipes.
// List it in @Config(shadows = {RadioShadow.class, RfcommShadow.class}).
package com.ixnotix.topbrewer.stubs;

import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

@Implements(BluetoothSocket.class)
public class RfcommShadow extends ShadowBluetoothSocket {

    @RealObject
    private BluetoothSocket realSocket;

    private volatile ClassicMachine machine;

    @Implementation
    @Override
    protected void connect() throws IOException {
        // Found or refused at once among the machines in range, where a phone's connect blocks
        // while it pages the device, and a page that gets no answer throws only after a timeout.
        ClassicMachine found = ClassicMachine.at(realSocket.getRemoteDevice());
        if (found == null) {
            // no such device answers the page
            throw new IOException("read failed, socket might closed or timeout, read ret: -1");
        }
        ParcelUuid uuid = ReflectionHelpers.getField(realSocket, "mUuid");
        found.accept(this, uuid == null ? null : uuid.getUuid());
        machine = found;
        super.connect();
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        super.close();
        ClassicMachine linked = machine;
        if (linked != null) {
            linked.linkClosed(this);
        }
    }

    /** The machine's side hung up: the socket is closed without telling the machine again. */
    void hangUp() {
        try {
            super.close();
        } catch (IOException e) {
            // closing a shadow socket does not fail
        }
    }
}
