package com.velsavia.installer;

import com.velsavia.io.Log;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * Methods to enable stuff to be unpacked and extracted from a JAR file.
 *
 */
public class JarUnpacker
{
    private final JarFile jarFile;
    private final Log log;

    JarUnpacker(final JarFile jarFile, final Log log)
    {
        this.jarFile = jarFile;
        this.log = log;
    }

    /**
     * Count the number of files below the named folder in the JAR file. The number is used
     * to set the progress bar in the install panel.
     * @param src   the path within the JAR file of the source folder.
     * @return the number of files below the source folder.
     */
    int countFiles(final String src)
    {
        int nFiles = 0;
        Enumeration allEntries = this.jarFile.entries();
        while (allEntries.hasMoreElements())
        {
            JarEntry jarEntry = (JarEntry)allEntries.nextElement();
            String entryName = jarEntry.getName();
            if (!jarEntry.isDirectory())
            {
                if (entryName.equals(src) || entryName.startsWith(src + "/"))
                    nFiles++;
            }
        }
        return nFiles;
    }


    /**
     * Unpack the JAR file.
     * @param pack          installation instructions.
     * @param outputFolder  the folder to install to.
     * @param progressLabel the label in the installation panel to update progress.
     * @param progressBar   the progress meter in the installation panel to update.
     * @throws IOException if there was a problem.
     */
   void unpack(final Pack pack, final File outputFolder, final JLabel progressLabel, final JProgressBar progressBar)
        throws IOException
    {
        // unpack JAR
        JarEntry jarEntry;
        Enumeration allEntries = this.jarFile.entries();
        String entryName = null;
        while (allEntries.hasMoreElements())
        {
            jarEntry = (JarEntry)allEntries.nextElement();
            entryName = jarEntry.getName();
            if (entryName.equals(pack.src) || entryName.startsWith(pack.src + "/"))
            {
                File f = outputFolder;
                if (pack.asFolder)
                    f = appendPath(f, jarEntry);
                else // don't include top level folder
                    f = appendPathExceptTopLevelFolder(f, jarEntry);
                if (jarEntry.isDirectory())
                {
                    if (f.exists())
                    {
                        if (f.isDirectory()) // nothing to do - folder already exists
                            ;
                        else // not a folder
                            throw new IOException(f.getPath() + " exists but is a regular file");
                    }
                    else
                    {
                        boolean success = f.mkdirs();
                        if (!success)
                            throw new IOException("could not make folder " + f.getPath());
                    }
                }
                else // it's a file
                {
                    this.saveToFile(entryName, f);
                    progressLabel.setText("Extracted " + f.getName());
                    progressBar.setValue(progressBar.getValue()+1);
                }
            }
        }
        progressLabel.setText("Done unpacking " + pack.name);
    }

    /**
     * Append the parts of a JAR file path to a file, so that the path is relative to the file.
     *
     * For instance, with a file <code>c:\installationFolder\XSegment</code> and
     * a JAR  file path <code>xsegment/model/bfc.xbfc</code> the result would be
     * appended path <code>c:\installationFolder\XSegment\xsegment\model\bfc.xbfc</code>.
     *
     * @param file the file to append.
     * @param jarEntry a jar entry, which is assumed to be relative to the root folder in the JAR.
     *
     * @return the resulting appended file path.
     */
    File appendPath(final File file, final JarEntry jarEntry)
    {
        File f = file;
        String[] dirs = jarEntry.getName().split("/");
        for (String dir : dirs)
            f = new File(f, dir);
        return f;
    }

    /**
     * As {@link #appendPath}, except that only part of the JAR file path to a file is appended.
     * In this case the first part of the JAR entry name (any top level folder in the JAR file)
     * is not appended.
     * @param file the file to append.
     * @param jarEntry a jar entry, which is assumed to be relative to the root folder in the JAR.
     * @return the resulting appended file path.
     */
    File appendPathExceptTopLevelFolder(final File file, final JarEntry jarEntry)
    {
        // don't append the first part of the path
        File f = file;
        String[] dirs = jarEntry.getName().split("/");
        if (dirs.length > 1)
            for (int i = 1; i < dirs.length - 1; i++)
                f = new File(f, dirs[i]);
        f = new File(f, dirs[dirs.length-1]);
        return f;

    }

    /**
     * Save a JAR entry to a file. Folders are created if necessary.
     * @param entryName     the name of the JAR entry.
     * @param outputFile    the file to save to.
     * @throws IOException if there was a problem.
     */
    void saveToFile(final String entryName, final File outputFile)
            throws IOException
    {
        InputStream inputStream = new BufferedInputStream(this.getInputStreamFromEntry(entryName));
        File outputFolder = outputFile.getParentFile();
        if (outputFolder != null && !outputFolder.exists())
            outputFolder.mkdirs();
        OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
        int b;
        while ((b = inputStream.read()) >= 0)
        {
            outputStream.write(b);
        }
        outputStream.close();
        inputStream.close();
    }

    /**
     * Get an input stream from a named JAR entry.
     * @param entryName     Name of the JAR entry.
     * @throws IOException if there was a problem.
     */
    public InputStream getInputStreamFromEntry(final String entryName)
            throws IOException
    {
        JarEntry jarEntry = this.jarFile.getJarEntry(entryName);
        if (jarEntry != null)
        {
            if (jarEntry.isDirectory())
                throw new IOException(entryName + " is a directory");
            else
                return this.jarFile.getInputStream(jarEntry);
        }
        else
            throw new IOException("entry " + entryName + " not found in jar file");

    }

    /**
     * Get a <code>BufferedImage</code> from a JAR entry.
     *
     * @param entryName     Name of the JAR entry.
     * @return              the BufferedImage.
     * @throws IOException if there was a problem.
     */
    public BufferedImage getBufferedImage(final String entryName)
            throws IOException
    {
        ByteArrayOutputStream byteOStream = new ByteArrayOutputStream();
        return ImageIO.read(this.getInputStreamFromEntry("images/" + entryName));
    }

    /**
     * Create an ImageIcon from a image file in the JAR file.
     *
     * @param fName         file name of the image within the images folder of the JAR.
     * @return the created ImageIcon.
     * @throws IOException if there was a problem.
     */
    public ImageIcon getImageIcon(final String fName)
            throws IOException
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        InputStream inputStream = this.getInputStreamFromEntry("images/" + fName);
        int b;
        while ((b = inputStream.read()) >= 0)
            buf.write(b);
        byte[] byteArray = buf.toByteArray();
        inputStream.close();
        return new ImageIcon(byteArray);
    }


}
