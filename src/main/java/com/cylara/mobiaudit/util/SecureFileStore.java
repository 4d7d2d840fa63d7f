/*
 * Encrypts and decrypts text with one lazily created Crypto instance, keyed through PrefsKeyChain,
 * and one shared Entity. Text is stored in external-storage files in two appendable formats.
 * writeEncryptedText and readEncryptedText use raw records made of the two marker bytes, a 4-byte
 * big-endian length and the ciphertext. writeSerializedObject and readSerializedText append
 * SerializedText objects to a Java object stream. Each reader decrypts every record in file order
 * and joins the plaintexts into one string.
 */
package com.cylara.mobiaudit.util;

import com.facebook.crypto.Crypto;
import com.facebook.crypto.Entity;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.util.SystemNativeCryptoLibrary;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.util.serialization.AppendingObjectOutputStream;
import com.cylara.mobiaudit.util.serialization.SerializedText;
import com.cylara.mobiaudit.util.exceptions.CipherException;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public class SecureFileStore {

	private static Crypto crypto;
	private static Entity entityCrypto;
	/**
	 * Starts every raw record. The reader also accepts runs of zero bytes before it.
	 */
	private static final byte[] marker = {(byte)0xA, (byte)0xB};
	
    /**
     * Created on first use and then reused by every encrypt and decrypt call.
     */
    private static Crypto getCrypto()  {  

    	if(crypto==null){
        	crypto = new Crypto(new PrefsKeyChain(MobiAuditApplication.getAppContext()), new SystemNativeCryptoLibrary());
        }
    	return crypto;
    }
    
    /**
     * Returns null when the cipher stream can't be created, because the exceptions are only
     * printed. The same holds for encryptStream.
     */
    public static InputStream decryptStream(InputStream fiStream) {
    	Crypto cr = getCrypto();
        InputStream is = null;
        try{
	        is = cr.getCipherInputStream(fiStream, getEntityCrypto());
	    } catch (IOException ex) {
	      ex.printStackTrace();
	    } catch (CryptoInitializationException ex) {
	      ex.printStackTrace();
	    } catch (KeyChainException ex) {
	      ex.printStackTrace();
	    }
        return is;
    }

    public static OutputStream encryptStream(OutputStream fiStream) {
    	Crypto cr = getCrypto();
        OutputStream os = null;
        try{
            os = cr.getCipherOutputStream(fiStream, getEntityCrypto());
        } catch (IOException ex) {
          ex.printStackTrace();
        } catch (CryptoInitializationException ex) {
          ex.printStackTrace();
        } catch (KeyChainException ex) {
          ex.printStackTrace();
        }
        return os;
    }
    
    public static void writeSerializedObject(String fileName, String text) {

        // The existence check is made before opening the file for append. An existing file gets
        // AppendingObjectOutputStream, and a new file gets a plain ObjectOutputStream, whose
        // header starts the stream that readSerializedText reads in one pass.
        boolean append = StorageFiles.fileExists(fileName);

        // If this returns null, constructing the object stream throws, and the caller receives a
        // RuntimeException.
        FileOutputStream fos = StorageFiles.openOutputStream(fileName, true);

        try {
            ObjectOutputStream oos = null;
            if(append) {
                oos = new AppendingObjectOutputStream(fos);
            } else {
                oos = new ObjectOutputStream(fos);
            }

            SerializedText sts = new SerializedText(encryptText(text));
            oos.writeObject(sts);

            oos.close();
            fos.close();

        } catch (Exception e) {
            e.printStackTrace();
            throw(new RuntimeException(e));
        }
    }


    /**
     * Returns null only if UTF-8 is unsupported. Cipher failures come from encryptBytes as
     * CipherException.
     */
    public static byte[] encryptText(String text) {
        byte[] encoded=null;
        try{
            encoded = encryptBytes(text.getBytes("UTF-8"));
        } catch(UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encoded;
    }

    public static byte[] encryptBytes(byte[] encoded) {    
    	
    	Crypto cr = getCrypto();

        
        try {
   
            return cr.encrypt(encoded, getEntityCrypto());
            
        } catch (KeyChainException ex) {
            ex.printStackTrace();
            throw(new CipherException("Encryption failed!", ex));
        } catch (CryptoInitializationException ex) {
            ex.printStackTrace();
            throw(new CipherException("Encryption failed!", ex));
        } catch (IOException ex) {
            ex.printStackTrace();
            throw(new CipherException("Encryption failed!", ex));
        }
        
    }
    
    private static Entity getEntityCrypto() {
    	
        if(entityCrypto==null) {
        	// The same Entity is passed to every encrypt and decrypt call in this class.
        	entityCrypto = new Entity("MobiAudit Data");
        }
		return entityCrypto;
	}

    
	public static String readEncryptedText(String fileName) {
    	
    	// A missing file gives null here, so the first read throws a NullPointerException, which
    	// is rethrown as it is.
    	FileInputStream fis = StorageFiles.openInputStream(fileName);

    	StringBuilder fullText = new StringBuilder();
    	
    	
    	byte[] twoBytes = new byte[2]; 
    	byte[] sizeBytes = new byte[4];
    	byte[] oneByte = new byte[1]; 
    	
    	try {
    		try {
				while(true) {
					

					// Each record starts with two bytes. The marker leads straight to the length.
					// Two zero bytes start a scan that skips further zeros until the marker. Any
					// other pair is corruption.
					int len = fis.read(twoBytes, 0, 2);
					// Fewer than two bytes left is treated as the normal end of the file.
					if(len!=2) break;
					
					if(twoBytes[0]!=0 || twoBytes[1]!=0){//fail to read zero
						if(twoBytes[0]!=marker[0] || twoBytes[1]!=marker[1]) {
							throw(new StreamCorruptedException("Corrupted file. Case 3."));
						}
					} else {
						// skip zero padding up to the next record marker
						while(true) {
							len = fis.read(oneByte, 0, 1);
							if(len!=1) break;
							// Within the padding, only zeros may appear before the marker's first
							// byte, and that byte must be followed by the second one.
							if(oneByte[0] == marker[0]) {
								len = fis.read(oneByte, 0, 1);
								if(len==1 && oneByte[0]==marker[1]) {
									
								} else {
									throw(new StreamCorruptedException("Corrupted file. Case 1."));
								}
								break;
							} else if(oneByte[0]==0){
							} else {
								throw(new StreamCorruptedException("Corrupted file. Case 2."));
							}
						}
					}
					
					len = fis.read(sizeBytes, 0, 4);
					if(len!=4) break;
					
					ByteBuffer intBuffer = ByteBuffer.wrap(sizeBytes, 0, 4);  
					// ByteBuffer reads big-endian by default, matching writeEncryptedText. For
					// example, the bytes 00 00 01 00 give a length of 256.
					int length = intBuffer.getInt();
					// A zero or negative length reads no ciphertext and moves to the next record's
					// marker.
					if(length<=0) continue; // skip empty records
					
					byte[] encryptedText = new byte[length];
					len = fis.read(encryptedText, 0, length);
					if(len<=0) break; 
					

					// A record that fails to decrypt throws a RuntimeException, which passes out
					// unwrapped at the catch below.
					fullText.append(decryptText(encryptedText));
					
				}
			} catch(EOFException e) {
			}
			fis.close();
		} catch (RuntimeException rex) {
			throw(rex);
		} catch (Exception e) {
			e.printStackTrace();
			throw(new RuntimeException(e));
		}
		
        return fullText.toString();
        
    } 

	public static void writeEncryptedText(String fileName, String text) {

		// Empty text writes nothing, so this method never produces zero-length records.
		if(text.length()<=0)
			return;
		
		byte[] enc = encryptText(text);
		int length = enc.length;
		
		ByteBuffer intBuffer = ByteBuffer.allocate(4); 
		intBuffer.putInt(length);
		
		// Appends one record: the marker, the 4-byte length of the ciphertext, then the
		// ciphertext.
		FileOutputStream fos = StorageFiles.openOutputStream(fileName, true);
		
        try{

            fos.write(marker);
            
            fos.write(intBuffer.array());
            fos.write(enc);
            
            fos.close();

		} catch (Exception e) {
			e.printStackTrace();
			throw(new RuntimeException(e));
		}
		finally{
			if(fos!=null) {
	        	try {
					fos.close();
				} catch (Exception e2) {
				}
			}
		}

    }
	
	/**
	 * Null input gives null. Decryption failures come from decryptBytes as RuntimeException,
	 * unlike the CipherException thrown by encryptBytes.
	 */
	public static String decryptText(byte[] encoded) {
		
		if(encoded==null)
			return null;
		
        byte[] decoded = decryptBytes(encoded);
        String text=null;
        try {
			text = new String(decoded, "UTF-8");
		} catch (RuntimeException re) {
			throw(re);
		}catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw(new RuntimeException(e));
		}

		return text;
	}

	public static byte[] decryptBytes(byte[] encoded) {
	
		Crypto cr = getCrypto();
        try {
        	
            return cr.decrypt(encoded, getEntityCrypto());
            
        } catch (KeyChainException ex) {
            ex.printStackTrace();
            throw(new RuntimeException(ex));
        } catch (CryptoInitializationException ex) {
            ex.printStackTrace();
            throw(new RuntimeException(ex));
        } catch (IOException ex) {
            ex.printStackTrace();
            throw(new RuntimeException(ex));
        }
	}
    
    public static String readSerializedText(String fileName) {

    	FileInputStream fis = StorageFiles.openInputStream(fileName);
        
        try {
            // Resolves only SerializedText and byte arrays ("[B"). Any other class in the file
            // fails with InvalidClassException before it is instantiated.
            ObjectInputStream ois = new ObjectInputStream(fis) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // only the records writeSerializedObject writes: SerializedText and its byte array
                    if (!desc.getName().equals(SerializedText.class.getName()) && !desc.getName().equals("[B")) {
                        throw(new InvalidClassException(desc.getName(), "Not a serialized text record."));
                    }
                    return super.resolveClass(desc);
                }
            };
            
            StringBuilder fullText = new StringBuilder();
            
            boolean hasMore = true;
            // Reads objects until the stream ends with EOFException. Any other failure, including
            // decryption, becomes a RuntimeException.
            while(hasMore){
                try {
                    SerializedText ct = (SerializedText) ois.readObject();
                    
                    String txt = decryptText(ct.data);

                    fullText.append(txt);
                    
                } catch(EOFException eof) {
                    hasMore = false;
                }
            }

            return fullText.toString();
            
        } catch (Exception e) {
        	e.printStackTrace();
        	throw(new RuntimeException(e));
        } finally {
        	if(fis!=null) {
        		try {
        			fis.close();
        		} catch (Exception e2) {
        		}
        	}
        }
    }           
    
}
