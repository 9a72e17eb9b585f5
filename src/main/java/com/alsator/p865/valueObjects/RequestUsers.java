/*
 * Models a users request that carries an integer timestamp, plus the matching response that
 * carries its own timestamp and a list of user responses, both read and written through inherited
 * keyed property getters and setters.
 */
package com.alsator.p865.valueObjects;

import jalredor.FTResponse;

import java.util.ArrayList;

public class RequestUsers extends RequestBase
{
    public static final String PropertyTimestamp = "Timestamp";
    
    public int getTimestamp()
    {
        return getPropertyInt(PropertyTimestamp);
    }
    
    public void setTimestamp(int timestamp)
    {
        setPropertyInt(PropertyTimestamp, timestamp);
    }
    
    /**
     * ResponseUsers is an inner, not static, class, so constructing one needs an enclosing
     * RequestUsers instance.
     */
    public class ResponseUsers extends FTResponse
    {
        public static final String PropertyUsers = "Users";
        public static final String PropertytTimestamp = "Timestamp";
        
        public int getTimestamp()
        {
            return getPropertyInt(PropertytTimestamp);
        }
        
        public void setTimestamp(int timestamp)
        {
            setPropertyInt(PropertytTimestamp, timestamp);
        }
        
        @SuppressWarnings("unchecked")
        public ArrayList<RequestUser.ResponseUser> getUsers()
        {
            return (ArrayList<RequestUser.ResponseUser>)getProperty(PropertyUsers);
        }
    }
}
