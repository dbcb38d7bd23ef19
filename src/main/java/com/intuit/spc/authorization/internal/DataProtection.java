/*
 * Keeps a string-keyed map of serializable values in one encrypted file in the app's private
 * "Authorization" directory. Each public method is synchronized and does a full load, change and
 * save of the whole file. Loading reads a wrapper object, checks an HMAC of the device id, then
 * decrypts and deserializes the map; saving reverses these steps. The key is either the caller's
 * custom key or one derived from the device id with a fresh salt on each save. Any failure during
 * loading deletes the file and yields null, which callers see as an empty store.
 */
package com.intuit.spc.authorization.internal;

import android.content.Context;

import com.intuit.spc.authorization.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;

public class DataProtection
{
	private static final String DATASTORE_DIRECTORY = "Authorization";
	
	private Context mAndroidContext;
	private File mDatastoreFile;
	/**
	 * When this is null, the key is derived from the device id instead.
	 */
	private SecretKey mCustomEncryptionKey;
	private byte[] mDeviceDecryptionKeySalt;
	private int mDeviceDecryptionKeyIterationCount;
	/**
	 * Cache for the derived key, tied to the salt and iteration count it came from, so repeated
	 * loads skip the 10000-iteration derivation.
	 */
	private SecretKey mDeviceDecryptionKey;
	
	public DataProtection(Context androidContext, String datastoreFilename, SecretKey customEncryptionKey)
	{
		mAndroidContext = androidContext;
		File internalStorageDirectory = mAndroidContext.getDir(DATASTORE_DIRECTORY, Context.MODE_PRIVATE);
		mDatastoreFile = new File(internalStorageDirectory, datastoreFilename);
		mCustomEncryptionKey = customEncryptionKey;
	}

	public synchronized void changeEncryptionKey(SecretKey newEncryptionKey) throws Exception
	{
		// The file must be read with the old key before the key is replaced; it is then saved with
		// the new key. If the load fails, the file has already been deleted and nothing is saved.
		Datastore datastore = loadDatastore();
		mCustomEncryptionKey = newEncryptionKey;
		if (datastore != null)
		{
			saveDatastore(datastore);
		}
	}
	
	public synchronized void deleteData()
	{
		mDatastoreFile.delete();
	}
	
	public synchronized void saveValue(String name, Object value) throws Exception
	{
		Datastore datastore = loadDatastore();
		if (datastore == null)
		{
			datastore = new Datastore();
			datastore.items = new HashMap<String, Object>();
		}
		// An existing name is overwritten.
		datastore.items.put(name, value);
		
		saveDatastore(datastore);
	}

	public synchronized void saveValues(Map<String, Object> values) throws Exception
	{
		if (values == null)
		{
			throw new IllegalArgumentException("Values cannot be null");
		}
		
		Datastore datastore = loadDatastore();
		if (datastore == null)
		{
			datastore = new Datastore();
			datastore.items = new HashMap<String, Object>();
		}
		// Entries in values replace stored entries that have the same name.
		for (String name : values.keySet())
		{
			datastore.items.put(name, values.get(name));
		}
		
		saveDatastore(datastore);
	}

	public synchronized void deleteValue(String name) throws Exception
	{
		Datastore datastore = loadDatastore();
		if (datastore == null)
		{
			return;
		}
		
		datastore.items.remove(name);
		saveDatastore(datastore);
	}

	public synchronized void deleteValues(Collection<String> names) throws Exception
	{
		Datastore datastore = loadDatastore();
		if (datastore == null)
		{
			return;
		}

		for (String name : names)
		{
			datastore.items.remove(name);
		}
		saveDatastore(datastore);
	}
	
	public synchronized Object loadValue(String name) throws Exception
	{
		Datastore datastore = loadDatastore();
		if (datastore == null)
		{
			return null;
		}
		
		// null is returned both when the name is absent and when null was stored under it.
		Object value = datastore.items.get(name);
		return value == null ? null : value;
	}

	public synchronized Map<String, Object> loadAllValues() throws Exception
	{
		Datastore datastore = loadDatastore();
		if (datastore == null)
		{
			return new HashMap<String, Object>();
		}
		
		// The map is freshly deserialized on each call, so changes made to it are not written back
		// to the file.
		return datastore.items;
	}
	
	private void saveDatastore(Datastore datastore) throws Exception
	{		
		String deviceId = DeviceUtility.getDeviceId(mAndroidContext);
		
		SecretKey key;
		if (mCustomEncryptionKey != null)
		{
			key = mCustomEncryptionKey;
			// For a custom key, the salt and count are cleared. Loading chooses the key from
			// mCustomEncryptionKey, not from these fields.
			datastore.salt = null;
			datastore.iterationCount = 0;
		}
		else
		{
			// A new salt on each save means each save runs the full key derivation, and the next
			// load derives the key once more.
			datastore.salt = CryptoUtility.getRandomSalt();
			datastore.iterationCount = CryptoUtility.secureKeyIterationCount();
			key = CryptoUtility.generateAesKeyForPassword(deviceId.toCharArray(), datastore.salt, datastore.iterationCount);
		}
		
		// The HMAC covers only the device id, not the encrypted data. On load it fails when either
		// the key or the device id differs.
		datastore.hmac = CryptoUtility.calculateHmacWithKey(key, deviceId.getBytes("UTF8"));
		
		// items is transient, so the map reaches the file only in its encrypted form, inside
		// encryptedItemData.
		byte[] serializedData = SerializationUtility.serialize(datastore.items);
		CryptoUtility.EncryptionResult encryptionResult = CryptoUtility.encryptData(serializedData, key);
		datastore.encryptedItemData = encryptionResult.encrypedData;
		datastore.iv = encryptionResult.initializationVector;
		
		FileOutputStream fos = new FileOutputStream(mDatastoreFile);
    	ObjectOutputStream oos = new ObjectOutputStream(fos);
    	oos.writeObject(datastore);
    	oos.close();
	}
	
	private Datastore loadDatastore() throws Exception
	{
		Datastore datastore;
		try
		{
			// A missing file is not an error; it yields null, which callers treat as an empty
			// store.
			if (!mDatastoreFile.exists())
			{
				datastore = null;
			}
			else
			{
				FileInputStream fis = new FileInputStream(mDatastoreFile);
				ObjectInputStream ois = new ObjectInputStream(fis);
				datastore = (Datastore) ois.readObject();
				ois.close();
				
				String deviceId = DeviceUtility.getDeviceId(mAndroidContext);

				SecretKey key;
				if (mCustomEncryptionKey != null)
				{
					key = mCustomEncryptionKey;
					
					byte[] calculatedHmac = CryptoUtility.calculateHmacWithKey(mCustomEncryptionKey, deviceId.getBytes("UTF8"));
					if (!Arrays.equals(calculatedHmac, datastore.hmac))
					{
						throw new SecurityException("HMAC mismatch");
					}
				}
				else
				{
					key = getDeviceDecryptionKey(datastore.salt, datastore.iterationCount);
					
					byte[] calculatedHmac = CryptoUtility.calculateHmacWithKey(key, deviceId.getBytes("UTF8"));
					if (!Arrays.equals(calculatedHmac, datastore.hmac))
					{
						throw new SecurityException("HMAC mismatch");
					}
				}
				
				byte[] decryptedData = CryptoUtility.decryptData(datastore.encryptedItemData, key, datastore.iv);
				datastore.items = (HashMap<String, Object>) SerializationUtility.deserialize(decryptedData);
			}
		}
		catch (Exception ex)
		{
			// an unreadable or tampered datastore is discarded
			Logger.getInstance().log(ex);
			// This path also covers an HMAC mismatch. A DataProtection built with a key other than
			// the one used to save the file therefore deletes that file on its first load.
			Logger.getInstance().logError("Deleting " + mDatastoreFile.getPath());
			mDatastoreFile.delete();
			datastore = null;
		}
		return datastore;
	}
	
	private SecretKey getDeviceDecryptionKey(byte[] salt, int iterationCount) throws Exception
	{
		// On the first call the cached salt is null, so the key is derived. Salts are compared by
		// content, not by reference.
		if (!Arrays.equals(mDeviceDecryptionKeySalt, salt) || mDeviceDecryptionKeyIterationCount != iterationCount)
		{
			String deviceId = DeviceUtility.getDeviceId(mAndroidContext);
			mDeviceDecryptionKey = CryptoUtility.generateAesKeyForPassword(deviceId.toCharArray(), salt, iterationCount);
			mDeviceDecryptionKeySalt = salt;
			mDeviceDecryptionKeyIterationCount = iterationCount;
		}
		
		return mDeviceDecryptionKey;
	}
    
    /**
     * Object written to the file by Java serialization; only the salt, count, HMAC, IV and
     * ciphertext are stored.
     */
    private static class Datastore implements Serializable
    {
		/**
		 * If the fields change in a way that breaks reading, existing files fail to deserialize
		 * and loadDatastore deletes them.
		 */
		private static final long serialVersionUID = 1L;

		public byte[] salt;
		
		public int iterationCount;
		
		public byte[] hmac;
    	
    	public byte[] iv;

    	public byte[] encryptedItemData;
    	
    	protected transient HashMap<String, Object> items;
    }
	
}
