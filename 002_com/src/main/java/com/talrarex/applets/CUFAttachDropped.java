/*
 * Shows a single button that attaches files and folders dropped on the web page to a process on a
 * server. A click, whether from the user or from page script through process() and a polling
 * thread, reads a configuration object and a list of dropped files from the page's JavaScript.
 * Each accepted file is read into memory, and each accepted directory is zipped to a temporary
 * archive and read the same way. Each result is posted to a servlet URL built from the
 * configuration. The servlet's replies are joined into an ID list and sent back to the page with a
 * status and message through CUF_attachDroppedResults.
 */
package com.talrarex.applets;

import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.UIManager;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/**
 * The button's enabled state is the only guard against overlapping runs, so every path through
 * actionPerformed that disables it must also re-enable it.
 */
public class CUFAttachDropped extends JApplet implements ActionListener {

    private static final long serialVersionUID = 1L;
    private JButton button;
    /**
     * All configuration fields are overwritten from the page's configuration object at the start
     * of every run, so values never carry over between clicks except on failure part way through
     * reading them.
     */
    private String sURL;
    private String sDocClassName;
    private String sProcessId;
    private String sActivityId;
    private boolean bEnableFile;
    private boolean bEnableDir;
    private String sAcceptedFileExts;
    private boolean bEnableMultipleAdd;
    private String sDescription;
    private String sHmMapping;
    private boolean bNewVersion;
    private String sUploader;
    private String sJsFunction;
    /**
     * Shared between the page-script thread, which sets it in process(), and the polling thread
     * started in init(), which clears it.
     */
    private boolean bScriptCall;

    public CUFAttachDropped() throws HeadlessException {
        super();
    }

    @Override
    public void init() {
        try {
            // Nimbus is used when it is installed, and any failure is swallowed so the default
            // look and feel stays in place.
            for (javax.swing.UIManager.LookAndFeelInfo lookAndFeelInfo : javax.swing.UIManager.getInstalledLookAndFeels()) {
                String infoName = lookAndFeelInfo.getName();
                if ((null != infoName) && ("Nimbus".equals(infoName))) {
                    javax.swing.UIManager.setLookAndFeel(lookAndFeelInfo.getClassName());
                    break;
                }
            }
        } catch (Throwable ex) {
        }
        bScriptCall = false;
        button = new JButton("Dodaj");
        button.setToolTipText("Dodaj");

        button.addActionListener(this);
        setFocusable(true);
        add(button);
        // Checks the flag once a second and clears it before clicking, so a process() call that
        // arrives during a click schedules one more run instead of being lost.
        Thread javascriptListener = new Thread() {

            public void run() {
                while (true) {
                    if (bScriptCall) {
                        bScriptCall = false;
                        processInternal();
                    }
                    try {
                        sleep(1000);
                    } catch (Throwable t) {
                    }
                }
            }
        };
        javascriptListener.start();
    }

    public void start() {
    }

    public void stop() {
    }

    public void destroy() {
    }

    /**
     * A call returns at once, and the click follows within about a second on the polling thread.
     */
    public void process() {
        // picked up by the listener thread started in init()
        bScriptCall = true;
    }

    private void processInternal() {
        // doClick goes through the normal button path, so a run triggered from script still hits
        // the enabled check in actionPerformed.
        button.doClick();
    }

    public void actionPerformed(ActionEvent e) {
        boolean bExecuted = false;
        String response = "";
        List<String> acceptedFileExtsList = new ArrayList<String>();
        byte[] bytes = null;
        String servletUrl = "";

        boolean bDroppedFilesAddedCorrectly = true;
        boolean bAcceptedFiles = true;
        boolean bAcceptedObjectFound = false;
        JSObject window = null;
        JSObject config = null;
        JSObject files = null;
        int iNoOfFiles = 0;
        String status = "ok";
        String answerMsg = "";
        String fileIds = "";

        try {
            window = (JSObject) JSObject.class.getMethod("getWindow", java.applet.Applet.class).invoke(null, this); // the browser plugin's JSObject; Java 17's has no getWindow
            // bExecuted marks that this call disabled the button. The finally block re-enables it
            // and reports back only in that case, which also guarantees window is non-null there.
            if (button.isEnabled()) {
                bExecuted = true;
                button.setEnabled(false);
            } else {
                return;
            }
            // Missing or wrongly typed members make the Boolean and Integer casts or unboxing
            // throw. The outer catch turns that into an error status.
            config = (JSObject) window.call("CUF_getAttachDroppedConfig");

            sURL = (String) config.getMember("sURL");
            sDocClassName = (String) config.getMember("sDocClassName");
            sProcessId = (String) config.getMember("sProcessId");
            sActivityId = (String) config.getMember("sActivityId");
            bEnableFile = (Boolean) config.getMember("bEnableFile");
            bEnableDir = (Boolean) config.getMember("bEnableDir");
            sAcceptedFileExts = (String) config.getMember("sAcceptedFileExts");
            bEnableMultipleAdd = (Boolean) config.getMember("bEnableMultipleAdd");
            sDescription = (String) config.getMember("sDescription");
            sHmMapping = (String) config.getMember("sHmMapping");
            bNewVersion = (Boolean) config.getMember("bNewVersion");
            sUploader = (String) config.getMember("sUploader");
            sJsFunction = (String) config.getMember("sJsFunction");
            iNoOfFiles = (Integer) config.getMember("noOfFiles");
            files = (JSObject) config.getMember("files");

            // Only these three values are URL-encoded here. The process, activity and uploader
            // values go into the URL as they are.
            sDocClassName = URLEncoder.encode(sDocClassName, "UTF-8");
            sDescription = URLEncoder.encode(sDescription, "UTF-8");
            sHmMapping = URLEncoder.encode(sHmMapping, "UTF-8");

            // "pdf;docx" becomes ["pdf", "docx"]. A null or empty setting leaves the list empty,
            // which accepts any extension. The file extension is lowercased before the lookup but
            // the list entries are not, so entries must be lowercase to match.
            if (sAcceptedFileExts != null && sAcceptedFileExts.compareTo("") != 0) {
                acceptedFileExtsList = Arrays.asList(sAcceptedFileExts.split(";"));
            }

            // These early returns happen before any upload, and the finally block still reports
            // the warning to the page.
            if (iNoOfFiles == 0) {
                status = "warning";
                answerMsg = "Nie wybrano dokumentów.";
                return;
            } else if (!bEnableMultipleAdd && (iNoOfFiles > 1)) {
                status = "warning";
                answerMsg = "Możliwe jest podłączenie tylko jednego pliku lub katalogu.";
                return;
            }

            for (int i = 0; i < iNoOfFiles; i++) {
                JSObject file = (JSObject) files.getSlot(i);
                // A missing or empty path, or one that no longer exists, is skipped without
                // touching any of the result flags.
                String filePath = (String) file.getMember("mozFullPath");
                String orgFileName = "";

                if (filePath != null && filePath.compareTo("") != 0) {
                    File fileObj = new File(filePath);
                    if (fileObj.exists()) {
                        if ((bEnableFile) && (fileObj.isFile())) {
                            bAcceptedObjectFound = true;
                            orgFileName = fileObj.getName();
                            if (!acceptedFileExtsList.isEmpty()) {
                                // For "Report.PDF", lastDotPos is 6, ext is "PDF" and the lookup
                                // uses "pdf". A name with no dot is rejected whenever an extension
                                // list is set.
                                int lastDotPos = orgFileName.lastIndexOf(".");
                                if (lastDotPos == -1) {
                                    bAcceptedFiles = false;
                                    // The object still counts as accepted, so the outcome is the
                                    // extension warning rather than the "not accepted" one.
                                    continue;
                                }
                                String ext = orgFileName.substring(lastDotPos + 1, orgFileName.length());
                                if (!acceptedFileExtsList.contains(ext.toLowerCase())) {
                                    bAcceptedFiles = false;
                                    continue;
                                }
                            }
                            bytes = getFileBytes(fileObj);
                        } else if ((bEnableDir) && (fileObj.isDirectory())) {
                            bAcceptedObjectFound = true;
                            File zipFile = null;
                            ZipOutputStream zos = null;
                            String tempFileLocation = null;
                            try {
                                // For directory C:\docs the archive is C:\docs\docs.zip, written
                                // inside the folder being zipped. zipDirectoryContent skips files
                                // with that name so the archive does not include itself.
                                orgFileName = fileObj.getName() + ".zip";
                                tempFileLocation = fileObj.getPath() + "\\" + orgFileName;
                                zipFile = new File(tempFileLocation);
                                zos = new ZipOutputStream(new FileOutputStream(zipFile));
                                zipDirectoryContent(fileObj, fileObj, zos, orgFileName);
                                // finish writes the archive's trailing directory before the bytes
                                // are read back. The stream is closed and the temporary file
                                // deleted in the finally block.
                                zos.finish();
                                bytes = getFileBytes(zipFile);
                            } catch (Exception ex) {
                                throw ex;
                            } finally {
                                try {
                                    if (zos != null) {
                                        zos.close();
                                    }
                                } catch (Exception ex) {
                                    throw ex;
                                }
                                try {
                                    if (zipFile != null && zipFile.exists()) {
                                        zipFile.delete();
                                    }
                                } catch (Exception ex) {
                                    throw ex;
                                }
                            }
                        } else {
                            // A file while files are disabled, or a directory while directories
                            // are disabled, is skipped without marking anything accepted.
                            continue;
                        }
                        servletUrl = sURL + "/CUF.StoreDocumentBytes.customServlet?processId=" + sProcessId
                                           + "&activityId=" + sActivityId + "&docClassName=" + sDocClassName
                                           + "&fileName=" + URLEncoder.encode(orgFileName, "UTF-8")
                                           + "&description=" + sDescription
                                           + "&newVersion=" + String.valueOf(bNewVersion)
                                           + "&uploader=" + sUploader + "&hmMapping=" + sHmMapping;
                        // URLEncoder already turns spaces into '+', so this replacement only
                        // affects parts that were not encoded, such as sURL and the IDs.
                        servletUrl = servletUrl.replaceAll(" ", "%20");
                        response = uploadOnServer(servletUrl, bytes);
                        // The servlet answers "-1" on failure. Replies "12" and "15" build
                        // "12,15,", and the trailing comma is trimmed in the finally block.
                        if (response.equalsIgnoreCase("-1")) {
                            bDroppedFilesAddedCorrectly = false;
                        } else {
                            fileIds += response + ",";
                        }
                    }
                }
            }
            // The checks run in a fixed priority: nothing accepted, then bad extensions, then
            // failed uploads. With three files where one has a bad extension and two upload, the
            // status is a warning but fileIds still carries the two IDs.
            if (!bAcceptedObjectFound) {
                status = "warning";
                answerMsg = "Podłączany plik nie jest akceptowany.";
                return;
            }
            if (!bAcceptedFiles && iNoOfFiles == 1) {
                status = "warning";
                answerMsg = "Podłączany plik posiada nieakceptowane rozszerzenie.";
                return;
            } else if (!bAcceptedFiles && iNoOfFiles > 1) {
                status = "warning";
                answerMsg = "Jeden lub więcej z podłączanych plików posiada nieakceptowane rozszerzenie. Takie pliki zostały pominięte.";
                return;
            }
            if (!bDroppedFilesAddedCorrectly) {
                status = "error";
                answerMsg = "Wystąpił błąd podczas podłączenia dokumentów do procesu.";
                return;
            }
            answerMsg = "Podłączono dokumenty do procesu.";
        } catch (Throwable t) {
            status = "error";
            answerMsg = "Wystąpił błąd podczas podłączania dokumentów do procesu.";
        } finally {
            if (bExecuted) {
                button.setEnabled(true);
                try {
                    if (fileIds.endsWith(",")) {
                        fileIds = fileIds.substring(0, fileIds.length() - 1);
                    }
                    // A JSException from the page callback is ignored, so the button is re-enabled
                    // even if reporting fails.
                    window.call("CUF_attachDroppedResults", status, answerMsg, fileIds, sJsFunction);
                } catch (JSException jse) {
                }
            }

        }
    }

    /**
     * The privileged block runs the file access under the applet's own permissions rather than
     * those of the calling JavaScript. The array is sized from available() and filled by one read
     * call. An empty file gives a zero-length array.
     */
    private static byte[] getFileBytes(File file) throws Exception {
        byte[] bytes = null;

        bytes = AccessController.doPrivileged(
                new PrivilegedExceptionAction<byte[]>() {

                    public byte[] run() throws Exception {
                        byte[] fileBytes = null;
                        FileInputStream fis = null;
                        try {
                            file.setReadable(true);
                            fis = new FileInputStream(file);
                            int iNoOfBytes = fis.available();
                            fileBytes = new byte[iNoOfBytes];
                            fis.read(fileBytes, 0, iNoOfBytes);
                        } catch (Exception e) {
                            throw e;
                        } finally {
                            if (fis != null) {
                                fis.close();
                            }
                        }
                        return fileBytes;
                    }
                });
        return bytes;
    }

    /**
     * Sends the bytes as the raw request body and returns the first line of the reply, or "-1"
     * when the reply is empty. Connection or I/O exceptions are not caught here and propagate to
     * actionPerformed.
     */
    private static String uploadOnServer(final String servletUrl, final byte[] bytes) throws Exception {
        String response = null;

        response = AccessController.doPrivileged(
                new PrivilegedExceptionAction<String>() {

                    public String run() throws Exception {
                        String ans = "-1";
                        OutputStream outputStream = null;
                        BufferedReader in = null;

                        try {
                            URI uri = new URI(servletUrl);
                            URL url = uri.toURL();
                            URLConnection con = url.openConnection();
                            con.setDoInput(true);
                            // Enabling output makes an HTTP connection send a POST instead of a
                            // GET.
                            con.setDoOutput(true);
                            con.setUseCaches(false);
                            con.setDefaultUseCaches(false);
                            con.setRequestProperty("Content-Type", "application/octet-stream");
                            con.connect();
                            outputStream = con.getOutputStream();
                            outputStream.write(bytes);
                            outputStream.flush();
                            in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                            // Only the first line is read, so the servlet must put the ID or "-1"
                            // on that line.
                            ans = in.readLine();
                            if (ans == null) {
                                ans = "-1";
                            }
                        } catch (Exception e) {
                            throw e;
                        } finally {
                            if (outputStream != null) {
                                outputStream.close();
                            }
                            if (in != null) {
                                in.close();
                            }
                        }
                        return ans;
                    }
                });
        return response;
    }

    /**
     * Recurses through subdirectories and names each entry relative to base. With base C:\docs,
     * file C:\docs\a\b.txt becomes entry "a\b.txt". Empty subdirectories add no entries.
     */
    private static void zipDirectoryContent(File directory, File base, ZipOutputStream zos, String orgFileName) throws IOException {
        File[] files = directory.listFiles();

        for (File file : files) {
            if (file.isDirectory()) {
                zipDirectoryContent(file, base, zos, orgFileName);
            } else {
                FileInputStream fis = null;

                try {
                    String fileName = file.getName();

                    // The name check applies at every depth, so any file named like the archive is
                    // left out, not only the archive itself.
                    if (fileName.compareTo(orgFileName) != 0) {
                        fis = new FileInputStream(file);

                        byte[] buf = new byte[fis.available()];

                        // Reads in the bytes
                        fis.read(buf, 0, buf.length);
                        // Construct the ZipEntry
                        CRC32 crc = new CRC32();

                        zos.setLevel(6);

                        // The +1 drops the separator after the base path, so entry names do not
                        // start with a slash.
                        ZipEntry entry = new ZipEntry(file.getPath().
                                substring(base.getPath().length() + 1));
                        // Size and CRC are set from the whole buffer before putNextEntry, so they
                        // must describe exactly the bytes written next.
                        entry.setSize(buf.length);

                        // Compute the CRC-32
                        crc.reset();
                        crc.update(buf);
                        entry.setCrc(crc.getValue());

                        // Place the entry in the ZIP file    
                        zos.putNextEntry(entry);
                        zos.write(buf, 0, buf.length);
                    }
                } catch (IOException e) {
                    throw e;
                } finally {
                    if (fis != null) {
                        fis.close();
                    }
                }
            }
        }
    }
}
