package net.valvoza.jabiru.muc;

import android.os.RemoteException;

import java.util.List;

import net.valvoza.jabiru.service.IMUCConnection;

/**
 * Wraps IMUCConnection so callers never see RemoteException. Every call logs the failure and
 * returns a fallback (-1, false or null), so a failed call looks the same as a negative answer
 * from the service.
 */
public class MUCAdapter {
	private IMUCConnection serviceStub;
	
	public MUCAdapter (IMUCConnection serviceStub)
	{
		this.serviceStub = serviceStub;
	}
	
	/**
	 * Join to the MUC
	 * @param service Service address
	 * @param room Room name
     * @param nick Nickname
	 * @param password password
	 * @return int Join result, -1 if the service call failed
	 */
	public int join(String service, String room, String nick, String password)
	{
        // Stays -1 if the remote call throws.
        int result = -1;
        try {
            result = serviceStub.join(service, room, nick, password);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        
        return result;
	}
	
	/**
	 * Adds a bookmark to the account
	 * @param service Service address
	 * @param room Room name
	 * @param nick Nickname
	 * @param password Password
	 * @return boolean Success or failure
	 */
	public boolean addBookmark(String service, String room, String nick, String password)
	{
		boolean result = false;
		 try {
	            result = serviceStub.addBookmark(service, room, nick, password);
	        } catch (RemoteException e) {
	            e.printStackTrace();
	        }

	        return result;
	}
	
	/**
	 * Removes a group conference bookmark from the account.
	 *
	 * @param service Service address
	 * @param room Room name
	 * @return boolean Success or failure
	 */
	public boolean removeBookmark(String service, String room)
	{
		boolean result = false;
		 try {
	            result = serviceStub.removeBookmark(service, room);
	        } catch (RemoteException e) {
	            e.printStackTrace();
	        }

	        return result;
	}

	/**
	 * Returns true if server supports bookmarks
	 * @return boolean Bookmark support
	 */
	public boolean hasBookmarkSupport()
	{
		// A failed call reads as no bookmark support.
		boolean result = false;
		 try {
	            result = serviceStub.hasBookmarkSupport();
	        } catch (RemoteException e) {
	            e.printStackTrace();
	        }

	        return result;
	}

	/**
	 * Returns the bookmarked conferences in the account.
	 * @return List<ConferenceItem> Bookmarks list
	 */
	public List<ConferenceItem> getBookmarks()
	{
		// Null, not an empty list, when the call fails, so callers must check before use.
		List<ConferenceItem> result = null;
		 try {
	            result = serviceStub.getBookmarks();
	        } catch (RemoteException e) {
	            e.printStackTrace();
	        }

	        return result;
	}

	/**
     * Returns the logged status of the MUC service
     * @return boolean Logged status
     */
    public boolean isLogged() {
        // A failed call reads as logged out, and callers then skip further service work.
        boolean result = false;
        try {
			result = serviceStub.isLogged();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
        
		return result;
    }
    
    /**
     * Returns the list of users
     * @param mid the mid
     * @return the userlist
     */
    public List<MUCUser> getUsers(String mid) {
        // Null on failure. MUCView.updateList keeps the old list in that case.
        List<MUCUser> users = null;
        
        try {
            users = serviceStub.getUsers(mid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        
        return users;
    }
        
    /**
     * Returns the topic string
     * @param mid the mid
     * @return the topic text
     */
    public String getTopic(String mid) {
        // Null on failure, so callers must map it to "" themselves.
        String topic = null;
        
        try {
            topic = serviceStub.getTopic(mid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        
        return topic;
    }
    
    /**
     * Sets the topic string
     * @param mid
     * @param topic
     * @return true if the topic was set successfully
     */
    public boolean setTopic(String mid, String topic) {
        boolean result = false;
        try
        {
            result = serviceStub.setTopic(mid, topic);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
        
        return result;
    }
    
    /**
     * Returns the connection status of the MUC
     * @param mid
     * @return the connection status of the given MUC
     */
    public boolean isConnected(String mid) {
        boolean result = false;
        try {
            result = serviceStub.isConnected(mid);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }
}
