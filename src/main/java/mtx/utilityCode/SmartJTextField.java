/*
 * Text field that shows an italic gray label inside itself as a placeholder, hidden while the
 * field has focus or holds text. A SpringLayout on the field places the label at its left edge,
 * vertically centred, and both setText and the focus listener toggle the label's visibility.
 */
package mtx.utilityCode;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

public class SmartJTextField extends JTextField {
	private static final long serialVersionUID = -7000055L;
	private JLabel label;
	private Font font;

	public SmartJTextField(String label) {
		this.label = new JLabel(label);
		init();
	}

	public SmartJTextField(String label, int width) {
		this.label = new JLabel(label);
		// On Linux the label and the field both get a 25-pixel preferred height, elsewhere 20; the
		// given width applies to both.
		if(OSValidator.isLinux()){
			this.label.setPreferredSize(new Dimension(width, 25));
			setPreferredSize(new Dimension(width, 25));
		}else{
			this.label.setPreferredSize(new Dimension(width, 20));
			setPreferredSize(new Dimension(width, 20));
		}
		
		init();
	}

	private void init() {
		this.font = new Font("Tahoma", Font.ITALIC, 11);
		add(this.label, BorderLayout.EAST);
		SpringLayout layout = new SpringLayout();
		layout.putConstraint(SpringLayout.VERTICAL_CENTER, this.label, 0,
				SpringLayout.VERTICAL_CENTER, this);
		layout.putConstraint(SpringLayout.WEST, this.label, 2,
				SpringLayout.WEST, this);
		setLayout(layout);
		this.label.setForeground(Color.gray);
		this.label.setFont(this.font.deriveFont(Font.ITALIC));
		initListener();
	}

	@Override
	public void setText(String text) {
		// Null or empty text shows the placeholder; any other text hides it, even when the field
		// lacks focus.
		if (text != null && !text.isEmpty()) {
			this.label.setVisible(false);
		} else {
			this.label.setVisible(true);
		}
		super.setText(text);
	}

	private void initListener() {
		addFocusListener(new FocusListener() {

			@Override
			public void focusGained(FocusEvent e) {
				SmartJTextField.this.label.setVisible(false);
			}

			@Override
			public void focusLost(FocusEvent e) {
				if (getText().equals("")) {
					SmartJTextField.this.label.setVisible(true);
				}
			}
		});
	}
}
