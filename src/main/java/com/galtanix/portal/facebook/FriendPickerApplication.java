/*
 * Keeps app-wide state: picker selections for users and place, a static handle to this Application
 * and its context set in onCreate, and an in-memory list of notification holders synchronized on
 * the list itself. addNotification replaces an earlier entry with the same package name and puts
 * the newest first.
 */
package com.galtanix.portal.facebook;

import android.app.Application;
import android.content.Context;

import com.facebook.model.GraphPlace;
import com.facebook.model.GraphUser;
import com.galtanix.portal.utilities.DatabaseHandler;
import com.galtanix.portal.utilities.NotificationsHolder;

import java.util.ArrayList;
import java.util.Collection;

public class FriendPickerApplication extends Application {
    private Collection<GraphUser> selectedUsers;
    private GraphPlace selectedPlace;
    
    public static DatabaseHandler db;
    private static FriendPickerApplication app;
    private static Context context;
    ArrayList<NotificationsHolder> nfHolder;
    
    public Collection<GraphUser> getSelectedUsers() {
        return selectedUsers;
    }

    public void setSelectedUsers(Collection<GraphUser> users) {
        this.selectedUsers = users;
    }
    
    public GraphPlace getSelectedPlace() {
        return selectedPlace;
    }

    public void setSelectedPlace(GraphPlace place) {
        this.selectedPlace = place;
    }
    
    public static DatabaseHandler getDatabaseHandler(){
    	// Returns db if set, otherwise builds a new DatabaseHandler on each call from the context
    	// saved in onCreate.
    	return (db != null ) ? db : new DatabaseHandler(context);
    }
    
    public static FriendPickerApplication getApplication(){
    	return app;
    }
    
    @Override
    public void onCreate(){
    	super.onCreate();
    	context = getApplicationContext();
    	nfHolder = new ArrayList<NotificationsHolder>();
    	app = this;
    }
    
    public void addNotification(NotificationsHolder note){
    	synchronized(nfHolder){
    		if(nfHolder == null)
    			nfHolder = new ArrayList<NotificationsHolder>();
    		NotificationsHolder toRemove = null;
    		// Scans the whole list: with [B, A] and a new A', A is removed and A' inserted at
    		// index 0, giving [A', B].
    		for(NotificationsHolder not : nfHolder){
    			if(not.packageName.equals(note.packageName))
    				toRemove = not;
    		}
    		if(toRemove != null)
    			nfHolder.remove(toRemove);
    		nfHolder.add(0, note);
    	}
    }
    
    public ArrayList<NotificationsHolder> getNotifications(){
    	synchronized(nfHolder){
    		// Returns the list itself, not a copy, so the lock covers only the return; callers
    		// reading or changing it are outside it.
    		return nfHolder;
    	}
    }
    
    public boolean notificationsEmpty(){
    	synchronized(nfHolder){
    		return nfHolder.isEmpty();
    	}
    }
    
    public void removeNotification(int index){
    	synchronized(nfHolder){
    		// Index overload, so ArrayList throws IndexOutOfBoundsException outside 0..size-1; a
    		// boxed Integer argument picks the Object overload below instead.
    		nfHolder.remove(index);
    	}
    }
    
    public void removeNotification(Object obj){
    	synchronized(nfHolder){
    		nfHolder.remove(obj);
    	}
    }
    
    public void removeAllNotifications(){
    	synchronized(nfHolder){
    		nfHolder.clear();
    	}
    }
}
