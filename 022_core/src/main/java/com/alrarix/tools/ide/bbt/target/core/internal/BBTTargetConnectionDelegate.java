package com.alrarix.tools.ide.bbt.target.core.internal;

import com.alrarix.tools.ide.target.qconn.internal.core.QconnConnectionThread;
import com.alrarix.tools.ide.target.qconn.internal.core.QconnTargetConnection;
import com.alrarix.tools.ide.target.qconn.internal.core.QconnTargetConnectionDelegate;

/**
 * This supports the Target Navigator connection mechanism adapted for BBT.
 */
public class BBTTargetConnectionDelegate extends QconnTargetConnectionDelegate {

    /**
     * Returns a BBT connection thread.
     * @param connection the Qconn connection to be made.
     * @return a new connection thread for BBT
     */
    @Override
    protected QconnConnectionThread createConnectionThread(QconnTargetConnection connection) {
        // The override is what routes qconn connections through the BBT connect sequence.
        return new BBTTargetConnectionThread(connection);
    }

}
