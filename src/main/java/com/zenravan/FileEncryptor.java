package com.zenravan;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Locks and unlocks files with a password, off the UI thread. A locked file holds the salt, the IV
 * and then the AES/GCM cipher text, and replaces the original under its own name. Selected folders
 * have every file below them handled. Results go to the listener on the UI thread.
 */
public class FileEncryptor
{
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final int KEY_ITERATIONS = 100000;

    FileEncryptorListener pListener;

    public FileEncryptor(FileEncryptorListener rListener)
    {
        pListener = rListener;
    }

    public void encryptFiles(ArrayList<File> rFiles, String rPassword)
    {
        new CryptTask(rFiles, rPassword, true).execute();
    }

    public void decryptFiles(ArrayList<File> rFiles, String rPassword)
    {
        new CryptTask(rFiles, rPassword, false).execute();
    }

    /**
     * Writes the result to a temporary file beside the original, which is replaced only when the
     * whole file went through. A wrong password or a file that is not locked fails the GCM tag
     * check, and the original stays as it was.
     */
    static void cryptFile(File rFile, String rPassword, boolean rIsEncrypt) throws Exception
    {
        File iTmp = File.createTempFile("lock", null, rFile.getParentFile());

        try
        {
            try (DataInputStream iIn = new DataInputStream(new FileInputStream(rFile));
                 FileOutputStream iOut = new FileOutputStream(iTmp))
            {
                byte[] iSalt = new byte[SALT_LENGTH];
                byte[] iIv = new byte[IV_LENGTH];
                if(rIsEncrypt)
                {
                    SecureRandom iRandom = new SecureRandom();
                    iRandom.nextBytes(iSalt);
                    iRandom.nextBytes(iIv);
                    iOut.write(iSalt);
                    iOut.write(iIv);
                }
                else
                {
                    iIn.readFully(iSalt);
                    iIn.readFully(iIv);
                }

                PBEKeySpec iKeySpec = new PBEKeySpec(rPassword.toCharArray(), iSalt, KEY_ITERATIONS, 256);
                byte[] iKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(iKeySpec).getEncoded();
                Cipher iCipher = Cipher.getInstance("AES/GCM/NoPadding");
                iCipher.init(rIsEncrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(iKey, "AES"), new GCMParameterSpec(128, iIv));

                byte[] iBuffer = new byte[65536];
                int iRead;
                while((iRead = iIn.read(iBuffer)) > 0)
                {
                    byte[] iPart = iCipher.update(iBuffer, 0, iRead);
                    if(iPart != null)
                    {
                        iOut.write(iPart);
                    }
                }
                iOut.write(iCipher.doFinal());
            }

            if(!iTmp.renameTo(rFile))
            {
                throw new IOException("Can't replace " + rFile.getName());
            }
        }
        finally
        {
            iTmp.delete();
        }
    }

    // Every file in the selection, with those below selected folders
    static void addFiles(File rFile, ArrayList<File> rResult)
    {
        File[] iChildren = rFile.listFiles();
        if(iChildren == null)
        {
            rResult.add(rFile);
            return;
        }
        for(File iChild : iChildren)
        {
            addFiles(iChild, rResult);
        }
    }

    /**
     * The pre callback comes before the work, then each failure through onError, then one post
     * callback that is true only when every file went through.
     */
    class CryptTask extends AsyncTask<Void, Exception, Boolean>
    {
        ArrayList<File> pFiles;
        String pPassword;
        boolean pIsEncrypt;

        CryptTask(ArrayList<File> rFiles, String rPassword, boolean rIsEncrypt)
        {
            pFiles = rFiles;
            pPassword = rPassword;
            pIsEncrypt = rIsEncrypt;
        }

        @Override
        protected void onPreExecute()
        {
            if(pIsEncrypt)
            {
                pListener.FileEncryptor_onPreEncrypt();
            }
            else
            {
                pListener.FileEncryptor_onPreDecrypt();
            }
        }

        @Override
        protected Boolean doInBackground(Void... rParams)
        {
            boolean iResult = true;
            ArrayList<File> iFiles = new ArrayList<>();
            for(File iFile : pFiles)
            {
                addFiles(iFile, iFiles);
            }

            for(File iFile : iFiles)
            {
                try
                {
                    cryptFile(iFile, pPassword, pIsEncrypt);
                }
                catch (Exception ex)
                {
                    iResult = false;
                    publishProgress(ex);
                }
            }

            return iResult;
        }

        @Override
        protected void onProgressUpdate(Exception... rErrors)
        {
            pListener.FileEncryptor_onError(rErrors[0]);
        }

        @Override
        protected void onPostExecute(Boolean rResult)
        {
            if(pIsEncrypt)
            {
                pListener.FileEncryptor_onPostEncrypt(rResult);
            }
            else
            {
                pListener.FileEncryptor_onPostDecrypt(rResult);
            }
        }
    }

    /**
     * Pre and post callbacks come in pairs, on the UI thread.
     */
    public interface FileEncryptorListener
    {
        public void FileEncryptor_onPreEncrypt();
        public void FileEncryptor_onPostEncrypt(boolean result);
        public void FileEncryptor_onPreDecrypt();
        public void FileEncryptor_onPostDecrypt(boolean result);
        public void FileEncryptor_onError(Exception rException);
    }
}
