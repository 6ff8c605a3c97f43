package net.valvoza.jabiru.service;

import android.os.RemoteException;

/**
 * Wraps IStatusConnection so callers never see RemoteException. A failed call is logged, and
 * getTimeOfLastPacket then returns -1.
 */
public class StatusAdapter {
	private IStatusConnection serviceStub;

	public StatusAdapter (IStatusConnection serviceStub)
	{
		this.serviceStub = serviceStub;
	}

	/**
	 * @return seconds since the last stanza received, -1 when not connected
	 */
	public int getTimeOfLastPacket() {
		int result = -1;
		try {
			result = serviceStub.getTimeOfLastPacket();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * @param status status code: 1 chat, 2 online, 3 away, 4 xa, 5 dnd
	 */
	public void setStatus(int status) {
		try {
			serviceStub.setStatus(status);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void setStatusMessage(String message) {
		try {
			serviceStub.setStatusMessage(message);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void setPriority(int priority) {
		try {
			serviceStub.setPriority(priority);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Forwards the unread received messages to the account's other online resources.
	 */
	public void forwardMessages() {
		try {
			serviceStub.forwardMessages();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
