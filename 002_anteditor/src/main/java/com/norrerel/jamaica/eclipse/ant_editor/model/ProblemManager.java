/*
 * Keeps a thread-safe list of warnings and errors for one project file and mirrors it onto
 * workspace markers of a custom type on that file. Callers add or update problems through
 * reportProblem, drop them with problemSolved, or empty the list with doClear. Those changes
 * schedule updateMarkersJob, which takes a snapshot of the list and reconciles the file's markers
 * against it. hideMarkers schedules removeAllMarkersJob instead, which deletes the problems'
 * markers but keeps the problems, so a later showMarkers creates them again. Each Problem holds a
 * reference to its marker, so later runs update that marker in place.
 */
package com.norrerel.jamaica.eclipse.ant_editor.model;

import com.norrerel.jamaica.eclipse.ant_editor.AntEditorPlugin;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Manages the problems, i.e. warnings and errors of a {@link ProjectFile}.
 * @see Problem
 * @see ProjectFile
 */

public class ProblemManager {
    
    /**
     * Marker type passed to createMarker and findMarkers; both jobs search only the file itself
     * (DEPTH_ZERO), so markers of this type on other resources are never touched.
     */
    public static final String JAMAICA_PROBLEM = "com.norrerel.jamaica.eclipse.ant_editor.problemmarker"; //$NON-NLS-1$

    /**
     * Stored in Problem and written straight into IMarker.SEVERITY, where it matches
     * IMarker.SEVERITY_WARNING.
     */
    public static final int WARNING = 1;
    
    /**
     * Matches IMarker.SEVERITY_ERROR when written as the marker severity.
     */
    public static final int ERROR = 2;

    /**
     * Mutable problem record in which offset is a length, not an end position, so the covered
     * range is start to start + offset; -1 in either field means the problem has no text position.
     */
    public static class Problem {
        private int severity;
        private int start;
        private int offset;
        private String message;
        private String location;
        /**
         * Null until updateMarkersJob creates a marker; removeAllMarkersJob sets it back to null.
         */
        private IMarker marker;
        
        public Problem(String location, String message, int severity, int start, int offset) {
            this.location = location;
            this.message = message;
            this.severity = severity;
            this.start = start;
            this.offset = offset;
        }
        
        public IMarker getMarker() {
            return marker ;
        }
        
        public void setMarker(IMarker marker) {
            this.marker = marker;
        }
        
        public int getSeverity() {
            return severity;
        }
        
        public int getStart() {
            return start;
        }
        
        public int getOffset() {
            return offset;
        }
        
        public String getMessage() {
            return message;
        }

        public String getLocation() {
            return location;
        }

        public void setSeverity(int severity) {
            this.severity = severity;
        }
        
        public void setStart(int start) {
            this.start = start;
        }

        public void setOffset(int offset) {
            this.offset = offset;
        }        

        public void setMessage(String message) {
            this.message = message;
        }

        public void setLocation(String location) {
            this.location = location;
        }

        /**
         * Compares every field except the marker, and list contains and remove go through this
         * method. Location and message of this problem are dereferenced, so they must be non-null.
         */
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (this == o) {
                return true;
            }
            if (! (o instanceof Problem)) {
                return false;
            }
            Problem other = (Problem)o;
            if (this.location.equals(other.location) &&
                this.message.equals(other.message) &&
                this.offset == other.offset &&
                this.severity == other.severity &&
                this.start == other.start ) {
                return true;
            }
            else {
                return false;
            }
            
        }
        
        public String toString() {
            String severityString = null;
            switch (severity) {
            case WARNING: {
                severityString = Messages.ProblemManager_Warning; break;
            }
            case ERROR: {
                severityString = Messages.ProblemManager_Error; break;
            }
            default: {
                severityString = Messages.ProblemManager_Unknown; break;
            }
            }
            // With start 10 and offset 5 the text shows the range 10 to 15; if either is -1, the
            // format without positions is used.
            if (start != -1 && offset != -1) {
                return MessageFormat.format(Messages.ProblemManager_toString_format_with_positions, severityString, message, location, start, start + offset);
            }
            else
            {
                return MessageFormat.format(Messages.ProblemManager_toString_format_simple, severityString, message, location);
            }
        }
    }
    
    private ProjectFile projectFile;
    private List<Problem> currentProblems;
    
    public ProblemManager(ProjectFile parent) {
        this.projectFile = parent;
        // Synchronized because the workspace jobs read the list on other threads; compound steps
        // such as check-then-add also lock on the list itself.
        currentProblems = Collections.synchronizedList(new ArrayList<Problem>());
    }
    
    public Problem reportProblem(String location, String message, int severity) {
        return reportProblem(location, message, severity, -1, -1, null);
    }
    
    public Problem reportProblem(String location, String message, int severity, Problem oldProblem) {
        return reportProblem(location, message, severity, -1, -1, oldProblem);
    }
    
    public Problem reportProblem(String location, String message, int severity, int start, int offset) {
        return reportProblem(location, message, severity, start, offset, null);
    }
    
    /**
     * Without oldProblem, a new Problem is built and added only if no equal one is listed; the new
     * object is returned even when an equal one was already present. With oldProblem, that same
     * object is reused and its fields are overwritten, so its marker is kept and updated on the
     * next job run.
     */
    public Problem reportProblem(String location, String message, int severity, int start, int offset, Problem oldProblem) {
        Problem newProblem = null;
        if (oldProblem == null) {
            newProblem = new Problem(location, message, severity, start, offset);
            synchronized(currentProblems) {
                if (! currentProblems.contains(newProblem)) {
                    currentProblems.add(newProblem);
                }
            }
        }
        else {
            newProblem = oldProblem;
            // This check compares using oldProblem's field values from before the updates below.
            if (! currentProblems.contains(oldProblem)) {
                synchronized(currentProblems) {
                    currentProblems.add(newProblem);
                }
            }
            oldProblem.setLocation(location);
            oldProblem.setMessage(message);
            oldProblem.setSeverity(severity);
            oldProblem.setStart(start);
            oldProblem.setOffset(offset);
        }
        
        updateMarkersJob.schedule();
        return newProblem;
    }
    
    /**
     * Removal goes by equals, and a job is scheduled only if a matching problem was actually
     * removed.
     */
    public void problemSolved(Problem p) {
        boolean wasKnown = false;
        synchronized(currentProblems) {
            wasKnown = currentProblems.remove(p);
        }
        if (wasKnown) {
            updateMarkersJob.schedule();
        }
    }
    
    /**
     * Returns the live synchronized list, not a copy; iterating it needs a lock on the returned
     * list.
     */
    public List<Problem> getProblems() {
        return currentProblems;
    }
    
    public void showMarkers() {
        updateMarkersJob.schedule();
    }

    public void hideMarkers() {
        removeAllMarkersJob.schedule();
    }
    
    void doClear() {
        synchronized (currentProblems) {
            currentProblems.clear();
        }
        updateMarkersJob.schedule();
    }
    
    /**
     * With start 10 and offset 5, CHAR_START is 10 and CHAR_END is 15. Without a position, both
     * attributes are set to null, which removes them from the marker.
     */
    private void updateMarker(IMarker marker, Problem problem) throws CoreException {
        marker.setAttribute(IMarker.SEVERITY, problem.getSeverity());
        marker.setAttribute(IMarker.MESSAGE, problem.getMessage());
        if (problem.getStart() > -1 && problem.getOffset() > -1) {
            marker.setAttribute(IMarker.CHAR_START, problem.getStart());
            marker.setAttribute(IMarker.CHAR_END, problem.getStart() + problem.getOffset());
        }
        else {
            marker.setAttribute(IMarker.CHAR_START, null);
            marker.setAttribute(IMarker.CHAR_END, null);
        }
        // Transient markers are not saved with the workspace, so they exist only while this
        // manager recreates them.
        marker.setAttribute(IMarker.TRANSIENT, true);
        marker.setAttribute(IMarker.LOCATION, problem.getLocation());
    }

    private WorkspaceJob updateMarkersJob = new WorkspaceJob(Messages.ProblemManager_update_markers_job_name) {
        public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {           
            // Copying under the lock lets the marker calls below run without holding the list.
            List<Problem> probs = new ArrayList<Problem>(currentProblems.size());
            synchronized (currentProblems) {
                probs.addAll(currentProblems);
            }
            // Arrays.asList returns a fixed-size list, so removal happens on the separate
            // obsoleteMarkers copy.
            List<IMarker> currentMarkers = Arrays.asList(projectFile.getFile().findMarkers(JAMAICA_PROBLEM, false, IResource.DEPTH_ZERO));
            
            List<IMarker> obsoleteMarkers = new ArrayList<IMarker>();
            obsoleteMarkers.addAll(currentMarkers);
            
            for (Problem p: probs) {
                // A problem whose marker is not on the file gets a new one only when it has none
                // or its old one no longer exists.
                if (p.getMarker() == null || ! currentMarkers.contains(p.getMarker())) {
                    if (p.getMarker() == null || ! p.getMarker().exists()) {
                        IMarker newMarker = projectFile.getFile().createMarker(JAMAICA_PROBLEM);
                        p.setMarker(newMarker);
                        updateMarker(newMarker, p);
                    }                    
                }
                else {
                    // A marker that is still on the file is refreshed in place and spared from
                    // deletion.
                    updateMarker(p.getMarker(), p);
                    obsoleteMarkers.remove(p.getMarker());
                }
            }
            
            // Deletes every marker of this type on the file that no listed problem claimed,
            // including markers left behind by solved or cleared problems.
            for (IMarker m: obsoleteMarkers) {
                m.delete();
            }
            monitor.done();
            return new Status(IStatus.OK, "com.norrerel.jamaica.eclipse.ant_editor", IStatus.OK, "", null); //$NON-NLS-1$ //$NON-NLS-2$
        }
    };
    
    /**
     * Deletes only markers owned by listed problems and clears their references, so a later
     * updateMarkersJob creates fresh ones. The problem list is not changed.
     */
    private WorkspaceJob removeAllMarkersJob = new WorkspaceJob(Messages.ProblemManager_remove_markers_job_name) {
        public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
            List<Problem> probs = new ArrayList<Problem>(currentProblems.size());
            synchronized (currentProblems) {
                probs.addAll(currentProblems);
            }
            // A missing file is logged and skipped, so the problems keep their marker references.
            if (projectFile.getFile().exists()){
                List<IMarker> currentMarkers = Arrays.asList(projectFile.getFile().findMarkers(JAMAICA_PROBLEM, false, IResource.DEPTH_ZERO));
                for (Problem p: probs) {
                    if (p.getMarker() != null && currentMarkers.contains(p.getMarker())) {
                        p.getMarker().delete();
                        p.setMarker(null);
                    }
                }
            } else {
                AntEditorPlugin.log(projectFile.getFile().toString() + " could not be found"); //$NON-NLS-1$
            }
             
            monitor.done();
            return new Status(IStatus.OK, "com.norrerel.jamaica.eclipse.ant_editor", IStatus.OK, "", null); //$NON-NLS-1$ //$NON-NLS-2$
        }
    };
}
