/*
 * Encrypts log files in one directory in place with AES in CBC mode and adds ".sec" to each name.
 * encryptLog picks readable, writable regular files whose name has "gz" as the third-from-last
 * dot-separated part. encrypt runs fileAES and renames the file only when it succeeds. fileAES
 * reads the whole file into memory, runs the cipher once and overwrites the same file.
 */
package com.teltario.loguploader.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtils {
	static final String TAG = "EncryptUtils";

	/**
	 * An existing file with the target name is deleted first, so the rename has a free target.
	 */
	private void encrypt(File file) {
		if (fileAES(Cipher.ENCRYPT_MODE, file)) {
			File ASECfile = new File(file.getAbsolutePath() + ".sec");
			if (ASECfile.exists()) {
				ASECfile.delete();
			}
			file.renameTo(ASECfile);
		}
	}

	/**
	 * cipherMode is a Cipher mode constant. Returns true once the output is written, or false
	 * after logging any caught exception.
	 */
	private Boolean fileAES(int cipherMode, File file) {
		// AES-256 key, 32 bytes long
		String KEY = "12345678123456781234567812345678";
		// CBC needs an IV as long as the AES block, 16 bytes.
		String IV = "4321432143214321";

		byte[] myKey = KEY.getBytes();
		Key secretKey = new SecretKeySpec(myKey, "AES");

		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			
			IvParameterSpec ivspec = new IvParameterSpec(IV.getBytes());
			
			cipher.init(cipherMode, secretKey, ivspec);

			FileInputStream fis = new FileInputStream(file);
			// The buffer is sized to the file so the whole content goes through a single doFinal
			// call.
			byte[] inputByte = new byte[(int) file.length()];
			fis.read(inputByte);
			
			// PKCS5 padding rounds the output up to the next multiple of 16: a 100-byte file gives
			// 112 bytes, and a 32-byte file gives 48.
			byte[] outputByte = cipher.doFinal(inputByte);
			// replace the original file
			FileOutputStream fos = new FileOutputStream(file);
			// Opening the output stream truncated the file, which is why the input was read fully
			// beforehand.
			fos.write(outputByte);
			
			fis.close();
			fos.close();
			return true;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			Log.d(TAG, "Can't encrypt. " + e.getMessage());
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			Log.d(TAG, "Can't encrypt. " + e.getMessage());
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			Log.d(TAG, "Can't encrypt. " + e.getMessage());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.d(TAG, "Can't encrypt. " + e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(TAG, "Can't encrypt. " + e.getMessage());
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
			Log.d(TAG, "Can't encrypt. " + e.getMessage());
		} catch (BadPaddingException e) {
			e.printStackTrace();
			Log.d(TAG, "Can't encrypt. " + e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
			Log.d(TAG, "Can't encrypt. " + e.getMessage());
		}
		return false;
	}

	/**
	 * Returns the encoded bytes of a 256-bit AES key, or null if AES is not available.
	 */
	private byte[] generateKey() {
		String str_seed = "1234";
		byte[] key_seed = null;
		try {
			KeyGenerator kgen = KeyGenerator.getInstance("AES");
			kgen.init(256, new SecureRandom(str_seed.getBytes()));
			
			// Test Generate the raw key bytes here
			Log.v(TAG, "Test Keygen : " + kgen.generateKey().toString());
			
			// This second call makes a fresh key, separate from the one logged above.
			key_seed = kgen.generateKey().getEncoded();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			Log.d(TAG, "Can't generate key. " + e.getMessage());
		}		
		return key_seed;

	}

	public void encryptLog(String path) {
		File dir = new File(path);
		File[] fileList = dir.listFiles();
		// listFiles returns null when the path is not a directory or cannot be read.
		if (fileList == null) {
			return;
		}
		for (File f : fileList) {
			if (f.isFile() && f.canRead() && f.canWrite()) {
				String[] filepaths = f.getAbsolutePath().split("/");
				String filename = filepaths[filepaths.length - 1];
				String[] fileTails = filename.split("\\.");
				// Example: "app.gz.1.log" splits into app, gz, 1, log and is encrypted, while
				// "app.log.gz" is skipped; once renamed to "app.gz.1.log.sec", the third-from-last
				// part is "1", so it is not encrypted again.
				if (fileTails.length >= 3 && fileTails[fileTails.length - 3].equals("gz")) {
					Log.v(TAG, "encrypt file : " + filename);
					encrypt(f);
				}
			}
		}
	}
}
