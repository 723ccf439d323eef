/*
 * Declares callbacks a contact-fixing routine can report through: a starting total, progress
 * messages with a color and increment flag, and a closing total.
 */
package ru.evlalia.ContactsSyncFix.Interfaces;

import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IFixContactsHandler {
    public void OnStart(int total);
    /**
     * Receives a batch of ContentProviderOperation for persisting; implementations may throw the
     * declared checked exceptions.
     */
    public void OnPersistenceRequired(
            ArrayList<ContentProviderOperation>
                    operationList) throws RemoteException, OperationApplicationException, Exception;
    public void ReportProgress(String message, String report, int color, Boolean increment);
    public void OnComplete(int total);
}
