package com.velsavia.installer;

import com.velsavia.postunpack.PostUnpack;
import com.velsavia.util.GridBagConstrainer;

import java.awt.GridBagConstraints;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

/**
 * The <code>UnpackPanel</code> class displays a panel in the main installer window, and
 * does the actual unpacking of the JAR file.
 *
 */
public class UnpackPanel extends InstallerPanel
{
    private final JLabel progressLabel = new JLabel();
    private final JProgressBar progressBar = new JProgressBar();
    private UnpackerWorker unpackerWorker;

    /**
     * Instantiates the install panel.
     * @param frame the installer frame to which this panel is added.
     * @throws IOException if there was a problem.
     */
    public UnpackPanel(final InstallerFrame frame) throws IOException
    {
        super(frame);
        GridBagConstrainer.constrain(this, new JPanel(),
            0, 0, 1, 1,
            GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 1.0,
            0, 0, 0, 0);
        GridBagConstrainer.constrain(this, this.progressLabel,
            0, GridBagConstraints.RELATIVE, 1, 1,
            GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0,
            0, 2, 0, 2);
        GridBagConstrainer.constrain(this, this.progressBar,
            0, GridBagConstraints.RELATIVE, 1, 1,
            GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 1.0, 0.0,
            0, 2, 0, 2);
        GridBagConstrainer.constrain(this, new JPanel(),
            0, GridBagConstraints.RELATIVE, 1, 1,
            GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1.0, 1.0,
            0, 0, 0, 0);
    }

    /**
     * Determines if this panel should automatically return to perform the next wizard step without user intervention.
     * @return true, always: in this case, automatically go to the "finished" panel.
     */
    @Override
    public boolean autoNext()
    {
        return true;
    }

    /**
     * Determines whether the wizard may move on from this panel.
     *
     * @return true if unpacking has not started or has not yet finished; the unpacking worker
     * moves on to the next panel itself when it ends.
     */
    @Override
    public boolean canMoveToNextPanel()
    {
        return this.unpackerWorker == null || !this.unpackerWorker.isDone();
    }

    /**
     * Activates the install panel. This involves starting the install worker thread.
     *
     * @param forward passed on to the superclass activation.
     * @throws Exception if there was a problem.
     */
    @Override
    public void activate(boolean forward) throws Exception
    {
        // get the installation folder from the installation properties
        final String installLocation =
                this.parentFrame.installer.installerProps.getProperty("InstallLocation");
        if (installLocation == null)
            throw new IOException("install folder is not set");

        try
        {
            this.unpackerWorker = new UnpackerWorker(this, installLocation);
        }
        catch (IOException e)
        {
            throw new IOException("couldn't install: " + e.getMessage());
        }

        // all systems go...
        super.activate(forward);

        // if the folder already exists, we can clean it out
        final File installFolder = new File(installLocation);
        if (installFolder.exists())
            this.emptyFolder(installFolder);

        this.unpackerWorker.execute();
    }


    // ---------------------- inner classes ----------------------

    class UnpackerWorker extends SwingWorker<Boolean, String>
    {
        final UnpackPanel unpackPanel;
        final File installFolder;
        boolean success = true;

        UnpackerWorker(final UnpackPanel unpackPanel,
                       final String installLocation) throws IOException
        {
            this.unpackPanel = unpackPanel;
            this.installFolder = new File(installLocation);

            // check that we have the necessary privileges to write to the installation folder (or a parent, if the
            // installation folder does not yet exist)
            if (this.installFolder.exists()) // check that it's a folder and that we can write to it
            {
                if (!this.installFolder.isDirectory())
                    throw new IOException("installation location is not a folder");
            }
            else	// the installation folder doesn't exist yet
                // check that we can write to a containing folder, so that we can make the installation folder
            {
                File containingFolder = this.installFolder.getParentFile();
                while (!containingFolder.exists())
                    containingFolder = containingFolder.getParentFile();
                if (!containingFolder.canWrite())
                    throw new IOException("you don't have permission to write to " + containingFolder);

                // we're sufficiently confident of our ability to write that we can make the installation folder
                try
                {
                    Files.createDirectories(this.installFolder.toPath());
                }
                catch (UnsupportedOperationException e)
                {
                    throw new IOException("could not create installation folder " + this.installFolder +
                            ": unsupported operation");

                }
                catch (IOException e)
                {
                    throw new IOException("could not create installation folder " + this.installFolder +
                            ": I/O error");
                }
                catch (SecurityException e)
                {
                    throw new IOException("could not create installation folder " + this.installFolder +
                            ": security error");

                }
            }
            if (!this.installFolder.canWrite())
                throw new IOException("you don't have permission to write to the folder " + this.installFolder);
        }

        @Override
        public Boolean doInBackground()
        {
            try
            {
                final JarUnpacker jarUnpacker = parentFrame.installer.jarUnpacker;
                final Properties installerProperties = parentFrame.installer.installerProps;

                // unpack packs

                // get pack names from properties file
                List<Pack> packs = new LinkedList<Pack>();
                Enumeration allProps = installerProperties.propertyNames();
                while (allProps.hasMoreElements())
                {
                    String propertyName = (String)allProps.nextElement();
                    if (propertyName.toLowerCase().startsWith("pack"))
                    {
                        parentFrame.installer.log.write("Pack name: " + propertyName);
                        try
                        {
                            Pack pack = new Pack(installerProperties, propertyName, parentFrame.installer.log);
                            packs.add(pack);
                            parentFrame.installer.log.write("added pack " + pack);
                        }
                        catch (Pack.PackNotNeededException e)
                        {
                            parentFrame.installer.log.write(e.getMessage());
                        }
                        catch (ParseException e)
                        {
                            parentFrame.installer.log.write(e);
                            this.success = false;
                        }
                    }
                }

                // count total number of files in all packs
                int nFiles = 0;
                for (Pack pack : packs)
                {
                    int nFilesInPack = pack.countFiles(parentFrame.installer.jarUnpacker);
                    parentFrame.installer.log.write("number of files in pack " + pack.getName() + "=" + nFilesInPack);
                    nFiles += nFilesInPack;
                }
                parentFrame.installer.log.write("total number of files=" + nFiles);
                progressBar.setMaximum(nFiles);
                progressBar.setValue(0);

                // unpack the packs
                try
                {
                    Iterator<Pack> iter = packs.iterator();
                    while (iter.hasNext())
                    {
                        Pack pack = iter.next();
                        pack.unpack(parentFrame, this.installFolder, progressLabel, progressBar);
                    }
                }
                catch (IOException e) // carry on regardless
                {
                    parentFrame.installer.log.write(e);
                    this.success = false;
                }

                try
                {
                    PostUnpack.customise(parentFrame, progressLabel, progressBar);
                }
                catch (IOException e)
                {
                    parentFrame.installer.log.write(e);
                    this.success = false;
                }
            }
            finally
            {
                // move on to the next panel (this is coded so we always automatically exit from this panel)
                parentFrame.nextPanel(this.success);
            }
            return this.success;
        }

    }

    private void emptyFolder(final File folder)
    {
        for (File f : folder.listFiles())
        {
            if (f.isDirectory())
            {
                this.emptyFolder(f);
            }
            f.delete();
        }
    }

    @Override
    public String toString()
    {
        return "UnpackPanel";
    }

}
