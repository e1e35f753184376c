/*
 * Builds a modal SWT dialog with a header label, a read-only scrolling text field filled from a
 * URL, and an OK button, then runs its own event loop so open returns only once the dialog is
 * gone.
 */
package meldatro.tools;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A modal dialog that shows a header line and the text read from a URL, with an OK button.
 */
public class TextDialog extends Dialog
{
	public TextDialog(Shell parent)
	{
		// APPLICATION_MODAL blocks input to the application's other windows while this dialog is
		// open.
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
	}

	public void open(String title, String header, String url)
	{
		final Shell shell = new Shell(getParent(), getStyle());
		shell.setText(title);
		shell.setLayout(new GridLayout(1, false));

		Label headerLabel = new Label(shell, SWT.NONE);
		headerLabel.setText(header);

		Text text = new Text(shell, SWT.BORDER | SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.WRAP);
		GridData textData = new GridData(GridData.FILL_BOTH);
		textData.widthHint = 600;
		textData.heightHint = 250;
		text.setLayoutData(textData);
		// The text is read synchronously while the dialog is built, so a slow URL delays its
		// appearance.
		text.setText(readText(url));

		Button ok = new Button(shell, SWT.PUSH);
		ok.setText("OK");
		ok.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		ok.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shell.dispose();
			}
		});
		// OK is the default button, so Enter closes the dialog too.
		shell.setDefaultButton(ok);

		shell.pack();
		shell.open();
		Display display = getParent().getDisplay();
		// Keeps dispatching events until OK or the window's close button disposes the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
	}

	private String readText(String url)
	{
		try
		{
			// An IOException or a NullPointerException anywhere in this block becomes the error
			// text shown in the field.
			InputStream in = CSUtils.string2URL(url).openStream();
			String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			in.close();
			return text;
		}
		catch (IOException | NullPointerException e)
		{
			return "Could not read " + url;
		}
	}
}
