/*
 * Helpers that read a classpath resource into a string, write a string to a file path, copy a
 * classpath resource into a project file, and create or delete project folders. Classpath lookups
 * go through the class loader that loaded IOUtil, held in cl. Failures while writing, copying,
 * creating or deleting are logged through EmulatorPlugin.log and shown in an error dialog instead
 * of being thrown. resourceToString lets its exceptions pass to the caller.
 */
package com.norrerel.jamaica.eclipse.cdc;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.MessageDialog;

public class IOUtil {
    ClassLoader cl = getClass().getClassLoader();
 

    public String resourceToString(String resource) {
        InputStream templateStream = null;
        String code = null;

        try {
            templateStream = cl.getResourceAsStream(resource);
            // The delimiter \A matches only at the start of input, so next() returns the whole
            // stream as one token; an empty stream makes next() throw NoSuchElementException.
            code = new Scanner(templateStream).useDelimiter("\\A").next();
        } finally {
            try {
                templateStream.close();
            } catch (IOException e) { // nothing to do here
            }
        }
        return code;
    }

    /**
     * FileWriter opens without append, so an existing file at path is overwritten.
     */
    public void stringToResource(String code, String path) {
        FileWriter output = null;
        BufferedWriter writer = null;
        try {
            output = new FileWriter(path);
            writer = new BufferedWriter(output);
            writer.write(code);
            } catch (IOException e) {
            EmulatorPlugin.log(e);
            MessageDialog.openError(null, "Error", "Failed to create: " + path + ".");
        } finally {
            try {
                // writer is null only when opening the FileWriter failed. Closing the
                // BufferedWriter flushes the buffered text and also closes the FileWriter.
                if(writer != null) {
                 writer.close();
                }
            } catch (IOException e) {
                //can't do anything here
            }
        }
    }

    /**
     * destPath is relative to the project and srcPath is a classpath resource. An existing
     * destination file is left untouched, so repeated calls never overwrite it.
     */
    public void copyFiles(IProject project, String srcPath, String destPath) {
        try {
            IPath path = new Path(destPath);
            IFile file = project.getFile(path);
            if (!file.exists()) {
                InputStream source = cl.getResourceAsStream(srcPath);
                file.create(source, 0, null);
            }
        } catch (CoreException e) {
            EmulatorPlugin.log(e);
            MessageDialog.openError(null, "Error", "Failed to create: " + destPath + ".");
        }
    }
    
    /**
     * Returns the folder handle even when creation failed, so callers may get a folder that does
     * not exist.
     */
    public IFolder createFolder(IProject project, String name) {
        IFolder folder = project.getFolder(name);
        if (!folder.exists()) {
            try {
                folder.create(true, true, null);
            } catch (CoreException e) {
                EmulatorPlugin.log(e);
                MessageDialog.openError(null, "Error", "Failed to create: " + folder + ".");
            }            
        }
        return folder;
    }
    
    public void deleteFolder(IProject project, String name) {
        IFolder folder = project.getFolder(name);
        if (folder.exists()) {
            try {
                folder.delete(true, null);
            } catch (CoreException e) {
                EmulatorPlugin.log(e);
                MessageDialog.openError(null, "Error", "Failed to delete: " + folder + ".");
            }            
        }
    }

}
