/*
 * Keeps a password-protected record on the device through an EncryptionFile: a key derived from a
 * password and a random salt, an IV, and optionally the attached MSR's serial number encrypted
 * under that key. changePassword and programGoldenValue are the entry points. Both first check
 * password compliance, then read the stored elements and re-derive a key from the supplied
 * password with the stored salt, comparing it with the stored key before writing anything back.
 * Until the file exists, only DEFAULT_PASSWORD is accepted as the old password, and programming
 * answers EC_INITIAL_STATE. The single instance and the static file field are shared, and both
 * entry points are synchronized on that instance.
 */
package com.symbol.msrn;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MSRProvision {

	
	/**
	 * Result codes returned by the operations and turned into text by getErrorMessage; zero means
	 * success and every failure code is 128 or above.
	 */
	public static final int EC_SUCCESS= 0;
	
	public static final int EC_EMPTY_PASSWORD= 128;
	public static final int EC_INCORRECT_PASSWORD= 129;
	public static final int EC_INCORRECT_PASSWORD_LENGTH= 130;
	public static final int EC_PASSWORD_MISSMATCH= 131;
	public static final int EC_ENCRYPTION_ERROR= 132;
	public static final int EC_FILE_ERROR= 133;
	public static final int EC_SAME_PASSWORD= 134;
	public static final int EC_PASSWORD_NON_COMLIENT= 135;
	public static final int EC_INITIAL_STATE= 136;
	public static final int EC_MSR_COMM_ERROR= 137;
	public static final int EC_SERVICE_ERROR= 145;
	public static final int EC_PASSWORD_NONCOMPLIENT= 144;
	public static final int EC_DEFAULT_PASSWORD_NOT_ALLOWED= 146;
	
	
	
	/**
	 * Accepted as the old password only while no file exists, and refused as a new password once
	 * one does.
	 */
	private static final String DEFAULT_PASSWORD= "Zebra!12";

	/**
	 * These bounds are used by the length check, embedded in the regular expression and printed in
	 * the non-compliance message, so changing them changes all three.
	 */
	private static int PASSWORD_MIN_LENGTH= 8;
	private static int PASSWORD_MAX_LENGTH= 10;
	

	/**
	 * Assigned only in the constructor, which getInstance runs once, so every call works on the
	 * same file object.
	 */
	private static EncryptionFile file;

	private static MSRProvision instance = null;
	
	/**
	 * The instance is created lazily on the first call; the context passed on later calls is
	 * ignored.
	 */
	protected static synchronized MSRProvision getInstance(Context context) {
		if (instance == null)
			instance = new MSRProvision(context);
		
		return instance;
	}
	
	
	private MSRProvision(Context context) {
		file= new EncryptionFile(context);
	}
	
	
	/**
	 * Derives a fresh key from newPassword with a new random salt, creates a new random IV,
	 * re-encrypts the serial number under them when one is given, and saves all four. With a null
	 * serial number, a null encrypted value is saved. Because salt and IV are replaced, any serial
	 * number must be decrypted with the old elements before this runs. Returns EC_SUCCESS,
	 * EC_ENCRYPTION_ERROR or EC_FILE_ERROR.
	 */
	private int generateEncryptionElements(String newPassword, String goldenSerialNumber){	 	
		 Log.i("MSRN", "MSRProvision: ++generateNewEncryptionElements");
		 
		 byte[] encryptedGoldenVal= null;
		 
		// Generate 16-byte salt
		 byte[] salt = Aes128Crypto.generate16ByteRand();
		
		
		 // Generate key according to new password
		 byte[] key = Aes128Crypto.generateKey(newPassword,salt);
		 
		 // Generate initial vector
		 byte[] iv = Aes128Crypto.generate16ByteRand();
		 
		 if (salt == null || key == null || iv == null) {
			 Log.e("MSRN", "MSRProvision: Error generating salt/key/iv encryption elements");
	         return EC_ENCRYPTION_ERROR;
		 }
		
		if (goldenSerialNumber != null) {
		 // Encrypt serial number
			 encryptedGoldenVal = Aes128Crypto.encrypt(key, goldenSerialNumber, iv);
			 if (encryptedGoldenVal == null) {
				 Log.e("MSRN", "MSRProvision: Error encrypting serial number");
	             return EC_ENCRYPTION_ERROR;
			 }
		}
		 
		// Write data to a local file
		 if (!file.save(key, salt, iv, encryptedGoldenVal))  {
			 return EC_FILE_ERROR;
			 
		 }
		 
		 Log.i("MSRN", "MSRProvision: --generateNewEncryptionElements");
		 return EC_SUCCESS;
		 
	 }
	
	
	
	/**
	 * Fills the caller's preallocated key, salt and iv arrays from the file and reports the read
	 * result through succeeded[0]. Returns the decrypted serial number, or null when the read
	 * failed or the stored encrypted value has length zero.
	 */
	private String getEncryptionElements(byte[] key, byte[] salt, byte[] iv, boolean[] succeeded){
		 byte[] readVal = new byte[EncryptionFile.MAX_LENGTH];  
		 int[] length= new int[1];
		 String goldenSerialNumber = null;
		 
		 succeeded[0]= file.read(key, salt, iv, readVal, length);
		 
         // Only the first length[0] bytes of the MAX_LENGTH buffer hold data, so the copy trims it
         // before decryption.
         if ((succeeded[0])&&(length[0]>0)) {
        	 // The data has been read from the file. Decrypt it now
        	 byte[] encryptVal= Arrays.copyOf(readVal, length[0]);
		     goldenSerialNumber= Aes128Crypto.decrypt(key,encryptVal,iv);
         }

         
         return goldenSerialNumber;
	 }
	

	/**
	 * No password is stored. A candidate is accepted only when the key it derives with the stored
	 * salt equals the stored key byte for byte. The salt must be exactly KEY_LENGTH bytes.
	 */
	private boolean validatePassword(String oldPassword, byte[] salt, byte[] oldKey){
		
		if (salt == null || salt.length!=EncryptionFile.KEY_LENGTH) {
			Log.e("MSRN", "MSRProvision: Error getting info from private MSR file");
			return false;
		}
		
		 // Generate key from the given password
		byte[] tempKey = Aes128Crypto.generateKey(oldPassword, salt);
		
		if (tempKey == null) {
			Log.e("MSRN", "MSRProvision: Error validating password");
			return false;
		}
		
		if (!Arrays.equals(oldKey, tempKey)) {
			Log.i("MSRN", "MSRProvision: Incorrect password");
			return false;
		}
		
		return true;
		
		
	 }
	
	
	/**
	 * Checks run in order: compliance of both passwords, then identical passwords
	 * (EC_SAME_PASSWORD, before the file is touched), then the file-dependent checks. With a file
	 * present, a new DEFAULT_PASSWORD is refused, the old password is verified, and the decrypted
	 * serial number is carried into the re-encryption. With no file, the old password must be
	 * DEFAULT_PASSWORD and the file is created with no serial number.
	 */
	protected synchronized int changePassword(String oldPassword, String newPassword) {
		
		String goldenSerialNumber= null;
		int iRet= validatePasswordComplience(oldPassword);
		

		if (iRet == EC_SUCCESS) {
			iRet= validatePasswordComplience (newPassword);
		}
		
		if (iRet== EC_SUCCESS) {

			if (oldPassword.equals(newPassword)) {
				iRet= EC_SAME_PASSWORD;
			} else {
				if (file.isFileExsist()) {
					if (newPassword.equals(DEFAULT_PASSWORD)) {
						return EC_DEFAULT_PASSWORD_NOT_ALLOWED;
					} else {
					
					
						// Get the golden value from the file and
						// check that old-password is correct
						
						byte[] oldKey = new byte[EncryptionFile.KEY_LENGTH];
						byte[] oldIv= new byte[EncryptionFile.KEY_LENGTH];
						byte[] oldSalt= new byte[EncryptionFile.KEY_LENGTH];
						boolean[] succeeded= new boolean[1];
						
						// The serial number has to be decrypted here with the old key and IV,
						// because generateEncryptionElements replaces salt, key and IV.
						goldenSerialNumber= getEncryptionElements(oldKey, oldSalt, oldIv, succeeded);
						if (!succeeded[0]) {
							return EC_ENCRYPTION_ERROR;
						}
						
						if (validatePassword(oldPassword, oldSalt, oldKey)==false) {
							return EC_INCORRECT_PASSWORD;
						}
					
					
					}
				} else {
					// No file yet: only the default password is accepted
					if (!oldPassword.equals(DEFAULT_PASSWORD))
						return EC_INCORRECT_PASSWORD;
				}
				Log.i("MSRN", "MSRProvision: Generate new key");
				iRet= generateEncryptionElements(newPassword, goldenSerialNumber);
			}
		}
		
		
		return iRet;
	}
	
	
	/**
	 * Encrypts the attached MSR's serial number, taken from MSRNService, under the stored key and
	 * IV and saves it with the unchanged key, salt and IV, so the password stays the same. Returns
	 * EC_INITIAL_STATE when no file exists yet, EC_MSR_COMM_ERROR when no serial number is
	 * available, or the usual encryption, file or password codes.
	 */
	protected synchronized int programGoldenValue(String password){
		
		Log.i("MSRN", "MSRProvision: ++programGoldenValue");
		
		byte[] key = new byte[EncryptionFile.KEY_LENGTH];
		byte[] iv= new byte[EncryptionFile.KEY_LENGTH];
		byte[] salt= new byte[EncryptionFile.KEY_LENGTH];
		byte[] encryptedGoldenVal;
		boolean[] succeeded= new boolean[1];
				
		int iRet= validatePasswordComplience(password);
		if (iRet!= EC_SUCCESS)
			return iRet;
		
		
		if (!file.isFileExsist()) {
			iRet= EC_INITIAL_STATE;
		} else {
			// The returned serial number is discarded; only the key, salt and IV written into the
			// arrays are used.
			getEncryptionElements(key, salt, iv, succeeded);
			if (!succeeded[0]) {
		        iRet= EC_ENCRYPTION_ERROR;
			} else {
		
				if (validatePassword(password, salt, key)==false) {
					iRet= EC_INCORRECT_PASSWORD;
				} else {
					// Get the serial number
					String serialNo = MSRNService.getAttachedMsrSerialNumber();
					if (serialNo==null) {
						iRet= EC_MSR_COMM_ERROR;
					} else {
						// Encrypt serial number
						encryptedGoldenVal = Aes128Crypto.encrypt(key, serialNo, iv);
						if (encryptedGoldenVal == null) {
							iRet= EC_ENCRYPTION_ERROR;
						} else {
				    	// Write data to local file
							if (!file.save(key, salt, iv, encryptedGoldenVal))  {
								iRet= EC_FILE_ERROR;
				  			} else {
				  				Log.i("MSRN", "MSRProvision: --programGoldenValue");
				       			iRet= EC_SUCCESS;
				  			}
						}
					}
				}
			}
		}
		
		
		
		return iRet;
		
	}

	/**
	 * Checks run in order: null or empty gives EC_EMPTY_PASSWORD, a length outside the bounds
	 * gives EC_INCORRECT_PASSWORD_LENGTH, and anything else goes to the character rules. For
	 * example, "abc" fails on length, while "abcdefgh" passes length but fails the rules with
	 * EC_PASSWORD_NONCOMPLIENT.
	 */
	protected static int validatePasswordComplience(String password) {
		
		// Check for null and empty string
		if (password == null || password.equals("")) {
			return EC_EMPTY_PASSWORD;
			
		}
		
		
		// Check password length
		if ((password.length() < PASSWORD_MIN_LENGTH)|| (password.length() > PASSWORD_MAX_LENGTH))  {
			return EC_INCORRECT_PASSWORD_LENGTH;
		} 
					
		return validatePasswordAccordingToRegularExpression(password);
		
				
	}
	
	private static int validatePasswordAccordingToRegularExpression(String password) {
		Pattern pattern;
		Matcher matcher;
		 
        
        // The lookaheads require at least one digit, one lower-case letter, one upper-case letter
        // and one character that is neither a letter nor a digit, and allow no whitespace; the
        // final quantifier repeats the length bounds. The pattern is compiled on every call.
        String regExp = "((?=.*\\d)(?=.*[a-z])(?=.*[A-Z])(?=.*[^A-Za-z0-9])(?!.*\\s).{" + PASSWORD_MIN_LENGTH + "," + PASSWORD_MAX_LENGTH + "})"; 
        pattern= Pattern.compile(regExp);
		
		matcher = pattern.matcher(password);
		
		if (matcher.matches())
			return EC_SUCCESS;
		else
			return EC_PASSWORD_NONCOMPLIENT;
	
	}


	/**
	 * Codes without a case keep the generic text; for example, 999 gives "Error 999 occured".
	 */
	public static String getErrorMessage(int errorCode) {
		String string = "Error " + errorCode + " occured";  
		
		switch (errorCode) {
		case EC_SUCCESS: string= "Operation was successful";
		          break;

		case EC_EMPTY_PASSWORD: string= "One or more password fields are empty";
			      break;
	
		case EC_INCORRECT_PASSWORD:  string= "Incorrect password";
				  break;
				
		case EC_INCORRECT_PASSWORD_LENGTH: string= "Incorrect password length";
				  break;
				
		case EC_PASSWORD_MISSMATCH: string = "New password missmatch";
				  break;
					
		case  EC_ENCRYPTION_ERROR: string= "Encryption error";
				  break;
				  
		case EC_FILE_ERROR: string= "Internal file error";
			      break;
			      
		case EC_SAME_PASSWORD: string= "New and old passwords are identical";
			      break;
	
		case EC_INITIAL_STATE:  string= "Default settings. Please update password";
			      break;
	
		case EC_MSR_COMM_ERROR:  string= "MSR communication error";
			      break;
		
		case EC_SERVICE_ERROR:  string= "Error getting MSRN sevice return value";
		      break;	      

		case EC_DEFAULT_PASSWORD_NOT_ALLOWED:  string= "Default password not allowed";
		      break;

		// Built from the current bounds, so the text follows any change to them.
		case EC_PASSWORD_NONCOMPLIENT:  string= "Password non-complient.\n" +
			      "It must be " + PASSWORD_MIN_LENGTH +"-"+PASSWORD_MAX_LENGTH+" characters long and contain:\n"+
			      "At least one digit, one upper-case letter, one lower-case letter and one special character";
	              break;	      
		
		}
		
		return string;
	
	}
	
}
