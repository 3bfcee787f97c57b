/*
 * Drives the Cast binder stubs directly through transact with hand-built parcels. It checks that
 * each transaction code reaches the matching method or writes the expected reply. It also checks
 * that the session stub's asInterface and BooleanParcelable work without a real Binder connection.
 * Each transaction gets fresh data and reply parcels, and each is rewound before it is read.
 */
package app.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The copies' binder stubs answer their transactions, and BooleanParcelable reads back. */
@RunWith(RobolectricTestRunner.class)
public class CastBindersTest {
    /**
     * Interface token that every request parcel here starts with, ahead of any arguments.
     */
    private static final String LISTENER = "com.google.android.gms.cast.framework.ICastStateListener";

    @Test
    public void stateListenerStubDispatchesItsCodes() throws Exception {
        // One-element array so the anonymous subclass can record the state it is handed; -1 stays
        // only if onStateChanged is never called, while the test expects 4.
        final int[] state = {-1};
        final IObjectWrapper wrapper = ObjectWrapper.wrap("state");
        CastStateListenerStub stub = new CastStateListenerStub() {
            @Override
            public void onStateChanged(int s) {
                state[0] = s;
            }

            @Override
            public IObjectWrapper getStateWrapper() {
                return wrapper;
            }
        };

        // After the token and the int are written, the data parcel is rewound to position 0 so
        // transact reads from the start; code 2 must deliver the int 4 to onStateChanged.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(LISTENER);
        data.writeInt(4);
        data.setDataPosition(0);
        assertTrue(stub.transact(2, data, reply, 0));
        assertEquals(4, state[0]);

        data = Parcel.obtain();
        reply = Parcel.obtain();
        data.writeInterfaceToken(LISTENER);
        data.setDataPosition(0);
        // Code 3 takes no arguments; readException consumes the reply's exception header and
        // throws if the stub wrote one, leaving the int that follows for readInt.
        stub.transact(3, data, reply, 0);
        reply.setDataPosition(0);
        reply.readException();
        assertEquals(12451000, reply.readInt());

        data = Parcel.obtain();
        reply = Parcel.obtain();
        data.writeInterfaceToken(LISTENER);
        data.setDataPosition(0);
        // Code 1 must reply with the binder of the wrapper returned by getStateWrapper; assertSame
        // checks that it is the same binder object.
        stub.transact(1, data, reply, 0);
        reply.setDataPosition(0);
        reply.readException();
        assertSame(wrapper.asBinder(), reply.readStrongBinder());
    }

    @Test
    public void sessionStubAnswersLocallyAndParcelRoundTrips() {
        CastSessionStub stub = new CastSessionStub() {
            @Override public void notifySessionStarting(ApplicationMetadata m, String id, String extra, boolean resuming) {}
            @Override public void notifyResumed(boolean suspended, int reason) {}
            @Override public void onConnected(Bundle bundle) {}
            @Override public void notifyLaunched(ConnectionResult result) {}
            @Override public void notifyStatus(int status) {}
            @Override public void notifyError(int error) {}
        };
        // For a stub living in the same process, asInterface must hand back the stub itself rather
        // than a proxy.
        assertSame(stub, CastSessionStub.asInterface((IBinder) stub));

        Parcel parcel = Parcel.obtain();
        // Round trip: true is written, read back through CREATOR, then written again from the
        // copy; the final check reads that second parcel field by field.
        new BooleanParcelable(true).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        BooleanParcelable read = (BooleanParcelable) BooleanParcelable.CREATOR.createFromParcel(parcel);
        parcel = Parcel.obtain();
        read.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(Boolean.TRUE, readBoolean(parcel));
    }

    /**
     * Reads a parcel as one SafeParcelable object holding one boolean field. validateObjectHeader
     * returns the object's end offset, readHeader gives the field header that readBoolean needs,
     * and ensureAtEnd fails if bytes remain before that end. So a parcel with an extra field fails
     * here too.
     */
    private static Boolean readBoolean(Parcel parcel) {
        int end = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.validateObjectHeader(parcel);
        int header = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.readHeader(parcel);
        Boolean value = com.google.android.gms.common.internal.safeparcel.SafeParcelReader.readBoolean(parcel, header);
        com.google.android.gms.common.internal.safeparcel.SafeParcelReader.ensureAtEnd(parcel, end);
        return value;
    }
}
