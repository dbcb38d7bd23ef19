/*
 * Parses the server's dataSets JSON into a flat list of DataSetDto entries held by one lazily
 * created instance. Each file of each client data set becomes one entry carrying its client's
 * type. Callers then read entries by count and position, and clear replaces the list with an empty
 * one.
 */
package com.lorlemex.data.mm.dao;

import com.lorlemex.data.dto.DataSetDto;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataSetDao
{
    private static DataSetDao dataSetDao;
    private ArrayList<DataSetDto> dataSetList = new ArrayList<DataSetDto>();
    
    public static DataSetDao getInstance()
    {
        if (dataSetDao == null)
        {
            dataSetDao = new DataSetDao();
        }
        
        return dataSetDao;
    }
    
    /**
    * Adds one dataset entry for every file of every client data set in the json.
    */
    public void fillFromJSON(JSONObject jsonObject) throws JSONException
    {                
        // Entries are appended to the current list, so calling this again without clear() adds the
        // same files a second time. Missing required keys or wrong types throw JSONException or
        // ClassCastException.
        JSONArray dataSetsClientArray = (JSONArray)((JSONObject)jsonObject.get("dataSets")).get("clientDataSets");
        
        for (int i = 0; i< dataSetsClientArray.length(); i++)
        {
            JSONObject clientObject = (JSONObject)dataSetsClientArray.get(i);
            
            String clientType = clientObject.getString("clientType");
            JSONArray dataSetFilesArray = clientObject.getJSONArray("files");
            
            for (int f = 0; f < dataSetFilesArray.length(); f++)
            {
                DataSetDto dsDto = new DataSetDto();
                JSONObject dataSetFileObject = (JSONObject)dataSetFilesArray.get(f);
                dsDto.setClientType(clientType);
                dsDto.setQuickenFileName(dataSetFileObject.getString("quickenFileName"));
                dsDto.setQuickenFileID(dataSetFileObject.getString("quickenFileID"));
				dsDto.setUserID(dataSetFileObject.getLong("userId"));
                
                // profileName is optional and stays unset on the DTO when absent.
                if( dataSetFileObject.has("profileName"))
                {
                    dsDto.setProfileName(dataSetFileObject.getString("profileName"));  
                }
                getDataSetsList().add(dsDto);
            }
        }
       
    }
    
    /**
     * returns dataset list
     */
    public ArrayList<DataSetDto> getDataSetsList()
    {
        // Rebuilds the list if it is ever null, so the count and index methods always have a list
        // to use.
        if (dataSetList == null)
        {
            dataSetList = new ArrayList<DataSetDto>();
        }
        
        return dataSetList;
    }
    
    /**
     * return size the dataset list
     */
    public int getCount()
    {
        return getDataSetsList().size();
    }
    
    /**
     * return dataset object from a given position in list
     */
    public DataSetDto getDataSet(int position)
    {
        // An out-of-range position throws IndexOutOfBoundsException from ArrayList.get.
        return getDataSetsList().get(position);
    }
    
    public void clear()
    {
        // Replaces the list rather than emptying it, so a list obtained earlier from
        // getDataSetsList keeps its old entries.
        dataSetList = new ArrayList<DataSetDto>();
    }
}
