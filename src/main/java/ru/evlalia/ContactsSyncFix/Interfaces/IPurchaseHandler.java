/*
 * Declares one callback with no arguments, signalled when a connection completes.
 */
package ru.evlalia.ContactsSyncFix.Interfaces;

public interface IPurchaseHandler {

    public void OnConnectionComplete();
}
