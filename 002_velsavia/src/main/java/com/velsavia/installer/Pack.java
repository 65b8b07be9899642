package com.velsavia.installer;

import com.velsavia.io.Log;
import com.velsavia.platform.OS;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * An object that represents a pack (folders in the installer JAR file to unpack), as defined
 * in the installer properties.
 *
 */
class Pack
{
    /**
     * The name of a pack.
     */
    final String name;

    /**
     * The path in the JAR of the subfolder to unpack. Specified as a path separated by forward
     * slash '/' characters.
     */
    final String src;

    /**
     * If true, include the top level folder of the JAR path in the output folder path. Otherwise
     * don't include that part of the path. For instance if a subfolder is "XSegment/images" and the
     * other properties result in a destination folder of "c:\installationFolder". In this case
     * if the asFolder property is false the images would be unpacked into
     * c:\installationFolder\images; if the asFolder property is true the images would be
     * unpacked into c:\installationFolder\XSegment\images.
     */
    final boolean asFolder;

    /**
     * Create a pack instance.
     * @param installerProperties   the properties for the install process.
     * @param packName              the name of the pack.
     * @param log                   the log file.
     */
    Pack(final Properties installerProperties, final String packName, final Log log)
        throws PackNotNeededException, ParseException
    {
        log.write("OS=" + OS.getName());
        String src = null;
        boolean asFolder = false;

        String packValue = installerProperties.getProperty(packName);
        String[] packAttribs = packValue.split(";");
        for (String packAttrib : packAttribs)
        {
            String[] parts = packAttrib.split("=");
            if (parts[0].equalsIgnoreCase("src"))
            {
                src = parts[1].replace("\"", ""); // necessary to ignore quotation
            }
            else if (parts[0].equalsIgnoreCase("asfolder"))
            {
                asFolder = parts[1].replace("\"", "").equalsIgnoreCase("true"); // necessary to ignore quotation
            }
            else if (parts[0].equalsIgnoreCase("OS"))
            {
                final String opSys = parts[1].replace("\"", "").toLowerCase().trim(); // necessary to ignore quotation
                if (OS.isWindows())
                {
                    if (opSys.length() > 0 && opSys.indexOf("windows") < 0)
                        throw new PackNotNeededException("pack " + packName + " not needed");
                }
                else if (OS.isMacOS())
                {
                    if (opSys.length() > 0 && opSys.indexOf("mac") < 0)
                        throw new PackNotNeededException("pack " + packName + " not needed");

                }
                else if (OS.isLinux())
                {
                    if (opSys.length() > 0 && opSys.indexOf("linux") < 0)
                        throw new PackNotNeededException("pack " + packName + " not needed");
                }
                else if (OS.isSolaris())
                {
                    if (opSys.length() > 0 && opSys.indexOf("solaris") < 0)
                        throw new PackNotNeededException("pack " + packName + " not needed");
                }
            }
        }

        // check that we have been able to get the src property
        if (src == null)
            throw new ParseException("malformed pack attribs for pack " + packName + ": " + packValue, 0);

        this.name = packName;
        this.src = src;
        this.asFolder = asFolder;
    }

    /**
     * Count the number of files in the source folder.
     * @param jarUnpacker the JAR file unpacker
     * @return the number of files
     */
    int countFiles(final JarUnpacker jarUnpacker)
    {
        return jarUnpacker.countFiles(this.src);
    }

    /**
     * Unpack this pack in to the installation folder.
     * @param installerFrame the installer frame.
     * @param outputFolder   the folder to install to.
     * @param progressLabel  the label in the installation panel to update.
     * @param progressBar    the progress meter in the installation panel to update.
     * @throws IOException if there was a problem.
     */
    void unpack(final InstallerFrame installerFrame, final File outputFolder,
                final JLabel progressLabel, final JProgressBar progressBar)
        throws IOException
    {
        installerFrame.installer.jarUnpacker.unpack(this, outputFolder, progressLabel, progressBar);
    }

    public String getName()
    {
        return this.name;
    }

    @Override
    public String toString()
    {
        return "Pack name=" + this.name + " src=" + this.src;
    }

    class PackNotNeededException extends Exception // not an error
    {
        PackNotNeededException(final String msg)
        {
            super(msg);
        }
    }
}
