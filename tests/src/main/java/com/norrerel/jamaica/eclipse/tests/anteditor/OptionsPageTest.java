/*
 * A single test steps one tool target's Options page through a sequence of UI actions and checks
 * each effect on the page's ToolChunk model. Each step runs in its own ui block, followed by
 * settle. The build file starts with an XdefineProperty option, an env entry and an argument file,
 * so every dialog has a row to show. Private helpers reach the page's two trees by reflection,
 * fire a context-menu item as a right click does, collect the text of every Text widget, and close
 * on-top child shells used as pop-ups.
 */
package com.norrerel.jamaica.eclipse.tests.anteditor;

import static com.norrerel.jamaica.eclipse.tests.anteditor.AntEditorFixture.*;
import static org.junit.Assert.*;

import com.norrerel.jamaica.eclipse.ant_editor.dialogs.InfoPopUp;
import com.norrerel.jamaica.eclipse.ant_editor.editors.JamaicaAntEditor;
import com.norrerel.jamaica.eclipse.ant_editor.editors.OptionsPage;
import com.norrerel.jamaica.eclipse.ant_editor.editors.UsedOptionTreeElement;
import com.norrerel.jamaica.eclipse.ant_editor.editors.UsedOptionTreeElement.ElementType;
import com.norrerel.jamaica.eclipse.ant_editor.model.ToolChunk;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.ide.IDE;
import org.junit.Test;

/** A tool target's Options page: adding, editing and removing options, help, the property editor, argument files and environment. */
public class OptionsPageTest {

	@Test
	public void optionsAreAddedEditedRemovedAndExplained() throws Exception {
		// The three extra elements give the later steps their starting rows: properties a=1 and
		// b=${greeting}, the env variable FOO and the argument file args.txt.
		IFile file = write(project("anteditor.options", jre()), "build_jamaica.xml", buildFile(
				"      <option append=\"false\" enabled=\"true\" escape=\"false\" name=\"XdefineProperty\" value=\"a=1,b=${greeting}\"/>\n"
						+ "      <env key=\"FOO\" value=\"bar\"/>\n"
						+ "      <argumentfile file=\"args.txt\"/>\n"));
		JamaicaAntEditor editor = ui(() -> (JamaicaAntEditor) IDE.openEditor(page(), file, true));
		settle();
		OptionsPage page = ui(() -> (OptionsPage) editor.setActivePage(OptionsPage.OPTIONS_PAGE_ID_PREFIX + "build_Hello"));
		ToolChunk chunk = page.getModel();
		// allOptsTree and setOptsTree are OptionsPage field names read reflectively, so renaming
		// those fields breaks this test at run time.
		TreeViewer available = tree(page, "allOptsTree");
		TreeViewer used = tree(page, "setOptsTree");
		Control form = page.getManagedForm().getForm();

		ui(() -> {
			assertEquals("Options", page.getManagedForm().getForm().getText());
			// add: the option gets its default from the target's configuration
			available.setSelection(new StructuredSelection("heapSize"), true);
			press(form, ">");
			assertEquals("32M", chunk.getOptionValue("heapSize").getString());

			return null;
		});
		settle();
		ui(() -> {
			// a property row is removed from XdefineProperty
			used.setSelection(new StructuredSelection(new UsedOptionTreeElement(ElementType.PROPERTY, "a=1", chunk)), true);
			press(form, "<");
			assertEquals("b=${greeting}", chunk.getOptionValue("XdefineProperty").getString());

			return null;
		});
		settle();
		ui(() -> {
			// edit through the setting editor of the value dialog
			used.setSelection(new StructuredSelection(new UsedOptionTreeElement(ElementType.OPTION, "heapSize", chunk)), true);
			// posted again from the open dialog, so the dialog's own focus runnable runs first
			Display.getDefault().asyncExec(() -> Display.getDefault().asyncExec(() -> {
				Shell dialog = Display.getDefault().getActiveShell();
				// The first Text on the dialog is the value field; 64M replaces the 32M that the
				// add step gave.
				widgets(dialog, Text.class).get(0).setText("64M");
				press(dialog, "OK");
			}));
			// The menu item opens the value dialog, and the posted runnables fill it in and press
			// OK. The assertion below therefore sees 64M only after the dialog has closed.
			menu(used, "Edit");
			assertEquals("64M", chunk.getOptionValue("heapSize").getString());

			return null;
		});
		settle();
		ui(() -> {
			// help: the option's description in a pop-up
			menu(used, "Help");
			// The pop-up is a separate shell, so the description is searched among the texts of
			// all shells, not only the form's.
			assertTrue(texts().contains("The heap size the executable reserves."));
			// The help pop-up is closed so that later getActiveShell lookups find the next dialog
			// and not this one.
			closePopUps();

			return null;
		});
		settle();
		ui(() -> {
			// the property editor lists the properties the value refers to, with their values
			InfoPopUp.showPropertyEditor(form.getShell(), chunk, "XdefineProperty");
			Table table = widgets(Display.getDefault().getActiveShell(), Table.class).get(0);
			assertEquals("greeting", table.getItem(0).getText(0));
			assertEquals("world", table.getItem(0).getText(1));
			closePopUps();

			return null;
		});
		settle();
		ui(() -> {
			// environment (6.1+): shows FOO, adds a variable
			press(form, "Environment");
			Shell env = Display.getDefault().getActiveShell();
			assertEquals("FOO", widgets(env, Table.class).get(0).getItem(0).getText(0));
			// Posted before &Add is pressed, so it runs once the key/value dialog opened by Add is
			// the active shell; it enters GREETING with the value hi.
			Display.getDefault().asyncExec(() -> {
				Shell pair = Display.getDefault().getActiveShell();
				type(pair, "GREETING", "hi");
				press(pair, "OK");
			});
			press(env, "&Add");
			assertEquals("hi", chunk.getEnvValue("GREETING"));
			press(env, "OK");

			return null;
		});
		settle();
		ui(() -> {
			// argument files (8.5+): shows args.txt, removes it
			press(form, "Argument files");
			Shell args = Display.getDefault().getActiveShell();
			Table argTable = widgets(args, Table.class).get(0);
			assertEquals("args.txt", argTable.getItem(0).getText(0));
			argTable.select(0);
			// Table.select sends no event in SWT, so a Selection event is sent by hand for the
			// dialog's listeners to see the chosen row before Remove.
			argTable.notifyListeners(SWT.Selection, new Event());
			press(args, "Remove");
			assertTrue(chunk.getConfiguredArgumentFiles().isEmpty());
			press(args, "OK");
			// The editor is closed without saving, and closeEditor's result is the block's return
			// value.
			return page().closeEditor(editor, false);
		});
	}

	private static TreeViewer tree(OptionsPage page, String field) throws Exception {
		// The named field holds a FilteredTree; its inner viewer is what selections and the
		// context menu use.
		Field f = OptionsPage.class.getDeclaredField(field);
		f.setAccessible(true);
		return ((FilteredTree) f.get(page)).getViewer();
	}

	/** Chooses the item of the tree's context menu as a right click does. */
	private static void menu(TreeViewer tree, String item) {
		Menu menu = tree.getTree().getMenu();
		// SWT.Show is sent first so that listeners that fill or update the menu when it opens have
		// run before its items are searched.
		menu.notifyListeners(SWT.Show, new Event());
		for (MenuItem mi : menu.getItems())
			if (item.equals(mi.getText())) {
				mi.notifyListeners(SWT.Selection, new Event());
				return;
			}
		// No item with exactly that text counts as a test failure, not a skipped step.
		throw new AssertionError("no menu item " + item);
	}

	/**
	 * Texts of every Text widget on every open shell, so a pop-up's content is found whichever
	 * shell it is in.
	 */
	private static List<String> texts() {
		List<String> texts = new ArrayList<>();
		for (Shell s : Display.getDefault().getShells())
			for (Text t : widgets(s, Text.class))
				texts.add(t.getText());
		return texts;
	}

	private static void closePopUps() {
		// A pop-up is taken to be a child shell with the ON_TOP style; shells without a parent,
		// such as the workbench window, stay open.
		for (Shell s : Display.getDefault().getShells())
			if (s.getParent() != null && (s.getStyle() & SWT.ON_TOP) != 0)
				s.close();
	}
}
