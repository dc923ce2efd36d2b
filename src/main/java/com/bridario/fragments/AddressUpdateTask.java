/*
 * Runnable posted by AddressCollector; passes its collected list and view to downloadServerList.
 */
package com.bridario.fragments;

class AddressUpdateTask implements Runnable {
    final AddressCollector collector;

    AddressUpdateTask(AddressCollector collector) {
        this.collector = collector;
    }

    @Override
    public void run() {
        AddressCollector c = collector;
        c.fragment.downloadServerList(c.view, c.addresses);
    }
}
