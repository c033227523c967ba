/*
 * Builds the main window of a desktop tool that connects to a controller and shows its registers
 * in editable panels. The connect listener gets settings from ConnectDialog, stores the
 * calibration flag and starts a ConnectionThread. connected() then builds fresh panels laid out
 * for that flag, and disconnected() puts the intro panel back and clears the connection.
 * updateData() copies device state into the labels and into each panel while holding the
 * connection's lock, and the panels' write listeners parse edit fields into register writes under
 * the same lock. connected() must run before updateData(), because the panels it refreshes are
 * only created there.
 */
package certa.atom.tool;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Top-level window that is also its own WindowListener, so closing can stop the connection and
 * save the maximized state before the program exits.
 */
public class MainFrame extends JFrame implements WindowListener {
	private static final long serialVersionUID = 1L;

	protected JButton btnConnect, btnDisconnect;
	
	JLabel lblModel, lblVersion;
	
	
	JPanel pnlToolbar;		// Содержит кнопки и инфо о програме
	
	JScrollPane scroll;		// Рабочая часть окна
	
	JPanel pnlMainContent;	// Переключаемая часть окна
	JPanel pnlWorkContent;  // Рабочая область, помещенная в скролл
	JPanel pnlStatus;
	JPanel pnlStatusStats;

	JLabel lblStatusNotConnected;
	JLabel lblStatusPort;
	JLabel lblStatusRequests;
	JLabel lblStatusErrors;
	JLabel lblStatusStack;
	
	JLabel lblModeInit;
	JLabel lblModeNoProg;
	JLabel lblModeCalibr;
	JLabel lblModeProg;
	JLabel lblProgName;
		
	/**
	 * The card shown while there is no connection; disconnected() adds it to pnlMainContent.
	 */
	IntroPanel 		pnlIntro;
	AInputsPtPanel 	pnlAnalogInPt;
	AInputsNTCPanel pnlAnalogInNTC;
	AInputsVoltPanel pnlAnalogInVolt;
	DInputsPanel 	pnlDigitalIn;
	AOutputsPanel 	pnlAnalogOut;
	DOutputsPanel 	pnlDigitalOut;	
	NetParamsPanel 	pnlNetParams1;
	NetParamsPanel 	pnlNetParams2;
	ClockParamsPanel pnlClockParams;	

	/**
	 * Non-null only from a connect click until disconnected(). Its monitor is the lock for every
	 * register read and write in this class, and each listener returns early while it is null.
	 */
	protected ConnectionThread connection;
	
	static final String TITLE = "Atom Tool v" + VersionInfo.fullString;
	/**
	 * Key in Main.props for the maximized flag, read by the constructor and saved by
	 * windowClosing.
	 */
	static final String PROP_MAXIMIZE = "main.maximized";
	
	/**
	 * Copied from the dialog settings on each connect and read while panels are built, both in
	 * their field initializers and in their constructors. It only changes the layout when controls
	 * are rebuilt.
	 */
	boolean calibration;
	
	/**
	 * Ignores clicks while a connection exists, and a null result from the dialog means it was
	 * cancelled. The title becomes TITLE, " - ", the settings description, plus the calibration
	 * suffix when that flag is set.
	 */
	ActionListener connect = new ActionListener() {
		public void actionPerformed(ActionEvent event) {
			if (connection != null) return;
			CommSettingsPanel settings = ConnectDialog.showDialog();
			if (settings == null)
				return;
			calibration = settings.calibration;
			String settingsStr = settings.getDescr();
			lblStatusPort.setText("<html><b>" + settingsStr + "</b></html>");
			setTitle(TITLE + " - " + settingsStr + (calibration ? " - КАЛИБРОВКА" : ""));
			connection = new ConnectionThread(Main.frameInstance(), settings);
		}
	};

	/**
	 * Only asks the connection to stop. Resetting the UI and clearing the field is left to
	 * disconnected().
	 */
	ActionListener disconnect = new ActionListener() {
		public void actionPerformed(ActionEvent event) {
			closeConnection();
		}
	};

    /**
     * Index 0 of each table is a blank "no change" entry that the combos start on and return to
     * after a write. For speed, register value v is shown as SPEED[v + 1], and combo index k
     * writes k - 1, so "9600" at index 4 writes 3.
     */
    private static String[] SPEED = { "", "1200", "2400", "4800",
    		"9600", "19200", "38400" };
    /**
     * The combo index is written as is, so "1" writes 1 and "2" writes 2.
     */
    private static String[] STOP_BITS = { "", "1", "2" };
    /**
     * Written as combo index - 1, giving 0 for "NO" through 2 for "ODD".
     */
    private static String[] PARITY = { "", "NO", "EVEN", "ODD" };
    
    /**
     * Register values 1..7 and 1..12 index these tables directly, with the blank entry covering 0.
     */
    private static String[] WEEKDAY = { "", "ПН", "ВТ", "СР", "ЧТ", "ПТ", "СБ", "ВС" };
    private static String[] MONTH = { "", "январь", "февраль", "март", "апрель", "май", "июнь", "июль", 
    	"август", "сентябрь", "октябрь", "ноябрь", "декабрь"};
	
	/**
	 * Builds the toolbar, the switchable center and the status bar, then calls disconnected(null)
	 * so the first pack() sizes the window in its not-connected state.
	 */
	public MainFrame() {
		super(TITLE);

		setLayout(new BorderLayout());
		// The close operation is switched to EXIT_ON_CLOSE inside windowClosing. JFrame applies it
		// after the listeners run, so the connection is stopped before the program exits.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(this);
		
		// The first gap is 20 px, the later ones 30 px, and the last column grows to take the
		// remaining width.
		pnlToolbar = new JPanel(new MigLayout("", "[]20[]30[]30[]30[]30[]30[]30[grow]", ""));

		btnConnect = new JButton("Подключить...");
		btnConnect.addActionListener(connect);

		btnDisconnect = new JButton("Отключить");
		btnDisconnect.addActionListener(disconnect);
		
		lblModel = new JLabel(" ");
		lblVersion = new JLabel(" ");
		lblModeInit = new JLabel("<html><center><b><font color='blue'>Перемычка<br>INIT</font></b></center></html>");
		lblModeNoProg = new JLabel("<html><center><b><font color='purple'>Программа<br>не загружена</font></b></center></html>");		
		lblModeCalibr = new JLabel("<html><center><b><font color='red'>Режим<br>калибровки</font></b></center></html>");
		lblModeProg = new JLabel("<html><center><b><font color='red'>Запись<br>ПО</font></b></center></html>");
		lblProgName = new JLabel(" ");
		
		pnlToolbar.add(btnConnect, "");
		pnlToolbar.add(btnDisconnect, "");
		pnlToolbar.add(lblModel, "al left");
		pnlToolbar.add(lblVersion, "al left");
		pnlToolbar.add(lblModeInit, "al left");
		pnlToolbar.add(lblModeNoProg, "al left");
		pnlToolbar.add(lblModeCalibr, "al left");
		pnlToolbar.add(lblModeProg, "al left");
		pnlToolbar.add(lblProgName, "al left");
		add(pnlToolbar, BorderLayout.NORTH);
		
		// Holds exactly one child at a time, either pnlIntro or scroll. connected() and
		// disconnected() swap that child with removeAll/add instead of flipping cards.
		pnlMainContent = new JPanel(new CardLayout());
		pnlWorkContent = new JPanel(new MigLayout(""));
		scroll = new JScrollPane(pnlWorkContent);
		
		pnlIntro = new IntroPanel();
		add(pnlMainContent, BorderLayout.CENTER);
		
		pnlStatus = new JPanel();
		pnlStatus.setLayout(new BoxLayout(pnlStatus, BoxLayout.X_AXIS));
		pnlStatus.setBorder(BorderFactory.createSoftBevelBorder(BevelBorder.LOWERED));		
		pnlStatusStats = new JPanel();
		pnlStatusStats.setLayout(new BoxLayout(pnlStatusStats, BoxLayout.X_AXIS));
		
		lblStatusNotConnected = new JLabel("Не подключено");
		lblStatusPort = new JLabel("");		
		lblStatusRequests = new JLabel("");
		lblStatusErrors = new JLabel("");
		lblStatusStack = new JLabel("");

		pnlStatusStats.add(lblStatusPort);
		pnlStatusStats.add(new JLabel("    Стек: "));
		pnlStatusStats.add(lblStatusStack);
		pnlStatusStats.add(new JLabel("      Запросы: "));
		pnlStatusStats.add(lblStatusRequests);
		pnlStatusStats.add(new JLabel("    Ошибки: "));
		pnlStatusStats.add(lblStatusErrors);
		
		pnlStatus.add(lblStatusNotConnected);
		pnlStatus.add(pnlStatusStats);
		add(pnlStatus, BorderLayout.SOUTH);
	
		setMinimumSize(new Dimension(800, 400));
		setPreferredSize(new Dimension(980, 620));
		
		// Null means no error dialog. This also hides the mode labels and puts "-" in the
		// counters.
		disconnected(null);
		
		pack();
		
		setLocationByPlatform(true);
		
		// Restores the maximized state saved by windowClosing on the previous run.
		if (Main.props.getBool(PROP_MAXIMIZE, false))
			setExtendedState(JFrame.MAXIMIZED_BOTH);
		
	}
	
	/**
	 * Rebuilds every panel on each connect, because the panels read calibration while they are
	 * constructed. A panel left over from a normal session would lack the calibration columns.
	 */
	private void createControls() {
		pnlWorkContent.removeAll();

		pnlAnalogInPt = new AInputsPtPanel();
		pnlAnalogInNTC = new AInputsNTCPanel();
		pnlAnalogInVolt = new AInputsVoltPanel();
		// 6 is the offset at which the second column of digital inputs starts.
		pnlDigitalIn = new DInputsPanel(6);
		pnlAnalogOut = new AOutputsPanel();
		pnlDigitalOut = new DOutputsPanel();
		// Each port panel uses four consecutive hregs from its start address, so port 1 uses
		// 59..62 and port 2 uses 64..67.
		pnlNetParams1 = new NetParamsPanel(59, "Параметры порта 1 (клеммы 3, 4)");
		pnlNetParams2 = new NetParamsPanel(64, "Параметры порта 2 (клеммы 9, 10, 11)");
		pnlClockParams = new ClockParamsPanel();
		
		pnlWorkContent.add(new JLabel("Параметры портов вступают в силу после снятия перемычки. " +
				"Если перемычки нет - после перезапуска контроллера"),
							"span, wrap");
		
		pnlWorkContent.add(pnlNetParams1, "split, span");
		pnlWorkContent.add(pnlNetParams2, "");
		pnlWorkContent.add(pnlClockParams, "wrap");
		// Calibration panels are wide, so they go two per row with split and the window is
		// maximized. Normal mode places them one after another.
		if (calibration) {
			pnlWorkContent.add(pnlAnalogInPt, "split, span");
			pnlWorkContent.add(pnlAnalogInNTC, "wrap");
			pnlWorkContent.add(pnlAnalogInVolt, "split, span");
			pnlWorkContent.add(pnlAnalogOut, "");
			pnlWorkContent.add(pnlDigitalIn, "");
			pnlWorkContent.add(pnlDigitalOut, "");
			setExtendedState(JFrame.MAXIMIZED_BOTH);
		} else {
			pnlWorkContent.add(pnlAnalogInPt, "");
			pnlWorkContent.add(pnlAnalogInNTC, "");
			pnlWorkContent.add(pnlAnalogInVolt, "");
			pnlWorkContent.add(pnlDigitalIn, "");
			pnlWorkContent.add(pnlAnalogOut, "");
			pnlWorkContent.add(pnlDigitalOut, "");
		}
		
	}
	
	/**
	 * Clears the device-specific labels so nothing from the previous session stays on screen.
	 */
	private void resetControls() {
		setTitle(TITLE);
		lblModel.setText("");
		lblVersion.setText("");
		lblProgName.setText("");
		lblModeInit.setVisible(false);
		lblModeNoProg.setVisible(false);
		lblModeCalibr.setVisible(false);
		lblModeProg.setVisible(false);				
		lblStatusStack.setText("-");
		lblStatusRequests.setText("-");
		lblStatusErrors.setText("-");
	}
	
	void startWait() {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}
	
	void endWait() {
		setCursor(null); // Default Cursor
	}
	
	/**
	 * Controls must be rebuilt before scroll is shown, since scroll wraps pnlWorkContent, which
	 * createControls refills.
	 */
	public void connected() {
		createControls();
		pnlMainContent.removeAll();
		pnlMainContent.add(scroll);
		btnConnect.setEnabled(false);
		btnDisconnect.setEnabled(true);
		pnlStatusStats.setVisible(true);
		lblStatusNotConnected.setVisible(false);
		repaint();
	}
	
	/**
	 * The error dialog is modal, so connection is only cleared after the user dismisses it. Once
	 * it is null, every listener and updateData() do nothing.
	 */
	public void disconnected(String errorMessage) {
		pnlMainContent.removeAll();
		pnlMainContent.add(pnlIntro);
		btnConnect.setEnabled(true);
		btnDisconnect.setEnabled(false);
		pnlStatusStats.setVisible(false);
		lblStatusNotConnected.setVisible(true);
		if (errorMessage != null)
			JOptionPane.showMessageDialog(this, errorMessage, "Ошибка", JOptionPane.ERROR_MESSAGE);
		connection = null;
		resetControls();
		repaint();
	}
	
	// Вывод значения регистра в поле
	// field - поле, получает значение
	// reg - регистр с данными
	// mul - делитель значения регистра
	// precision - точность, FormatDouble
	// color - если true, а вход с цветом - будет закрашен
	private void updateRegister(JTextField field, Register reg, int mul, int precision, boolean color) {
		// "-" stands for a register that isn't good. For example, raw 215 with mul 10 becomes 21.5
		// and is formatted with precision 1.
		String str = "-";
		if (reg.isGood()) {			
			str = Utils.FormatDouble((double)reg.getValue() / mul, precision);
		}
		// Highlights green only when the formatted text is exactly "1", which is the case for
		// coils and inputs shown with mul 1 and precision 0. Any other text, including "-", resets
		// the background to the default.
		if (color) {
        	field.setBackground("1".equals(str) ? Color.GREEN : null);
        }
		String strWrite = null;
		// A pending write is formatted with the same divisor and precision, so both values appear
		// in the same units.
		if (reg.isWriting())
			strWrite = Utils.FormatDouble((double)reg.writingValue() / mul, precision);
		updateRegisterText(field, str, strWrite);
	}
	
	private void updateRegisterText(JTextField field, String str, String strWrite) {
		// An empty or null strWrite means nothing is pending, and only the current value is shown.
		if (!Utils.strEmpty(strWrite)) {
			// Направление стрелки зависит от выравнивания поля
			if (field.getHorizontalAlignment() == JTextField.RIGHT)
				str = strWrite + "  -->  " + str;	// 0.1  -->  20.9
			else
				str += "  <--  " + strWrite;
		}
		// Skipping identical text keeps each poll from replacing the document of a field that
		// hasn't changed.
		if (!str.equals(field.getText()))
			field.setText(str);		
	}
	
	/**
	 * Holding the connection lock makes the labels and every panel read one consistent state,
	 * which no write listener can change in the middle. Each panel's updateData returns at once
	 * when the panel is hidden.
	 */
	public void updateData() {
		if (connection == null)
			return;
		synchronized(connection) {
			lblModel.setText("<html><b>" + connection.model + "</b></html>");
			lblVersion.setText("Прошивка: " + connection.version);
			// The program name is blanked while no program is loaded, matching the lblModeNoProg
			// badge.
			lblProgName.setText(connection.modeNoProgram ? "" : "<html>Программа: <b>" + connection.progName + "</b></html>");
			lblModeInit.setVisible(connection.modeInit);
			lblModeNoProg.setVisible(connection.modeNoProgram);
			lblModeCalibr.setVisible(connection.modeCalibration);
			lblModeProg.setVisible(connection.modeProgramming);
			lblStatusStack.setText(Integer.toString(connection.stack));
			lblStatusRequests.setText(Integer.toString(connection.requestsCount));
			lblStatusErrors.setText(Integer.toString(connection.errorsCount));		
			
			pnlNetParams1.updateData();
			pnlNetParams2.updateData();
			pnlClockParams.updateData();
			pnlDigitalIn.updateData();
			pnlAnalogInPt.updateData();
			pnlAnalogInNTC.updateData();
			pnlAnalogInVolt.updateData();
			pnlAnalogOut.updateData();
			pnlDigitalOut.updateData();
		}
	}
	
	public void loadConfig(File file) {
	}

	/**
	 * wait() needs the monitor, hence the synchronized block. The call returns when notified or
	 * after 3000 ms, an interruption is ignored, and the field itself is not cleared here.
	 */
	private void closeConnection() {
		if (connection != null) {
			connection.stop();
			synchronized (connection) {
				try {
					connection.wait(3000);
				} catch (InterruptedException e) {}
			}
		}
	}
	
	@Override
	public void windowOpened(WindowEvent event) {
		
	}
	
	@Override
	public void windowClosing(WindowEvent event) {
		// Stops the connection first, then sets exit-on-close so the frame's own handling ends the
		// program after this listener returns.
		closeConnection();
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		// Saved as true only when the state is exactly MAXIMIZED_BOTH, so a window maximized in
		// one direction only counts as not maximized.
		Main.props.saveBool(PROP_MAXIMIZE, (getExtendedState() == JFrame.MAXIMIZED_BOTH));
	}
	
	@Override
	public void windowClosed(WindowEvent event) {
	}
	
	@Override
	public void windowIconified(WindowEvent event) {
	}
	
	@Override
	public void windowDeiconified(WindowEvent event) {
	}
	
	@Override
	public void windowActivated(WindowEvent event) {
	}
	
	@Override
	public void windowDeactivated(WindowEvent event) {
	}

	static JButton createButton(String caption, ActionListener handler) {
		JButton button = new JButton(caption);
		button.addActionListener(handler);
		return button;
	}
	
	/**
	 * Read-only and not focusable, so Tab moves only between edit fields.
	 */
	private static JTextField createRegView(int columns) {
		JTextField text = new JTextField(columns);
		text.setEditable(false);
		text.setFocusable(false);
		return text;
	}

	/**
	 * Key handling goes to an EnterHandler that is given the panel's write listener and this
	 * field.
	 */
	private static JTextField createRegEdit(int columns, ActionListener writeData) {
		JTextField text = new JTextField(columns);
		text.addKeyListener(new EnterHandler(writeData, text));

		return text;
	}

	/**
	 * Starts on index 0, the blank entry that the write handlers treat as "leave unchanged".
	 */
	static RegComboBox createRegCombo(String[] strings, KeyListener enterHandler) {
		RegComboBox combo = new RegComboBox(strings);
		combo.addKeyListener(enterHandler);
		combo.setSelectedIndex(0);
		return combo;
	}

	// value = строка в комбо 
	private void writeReg(Register reg, int value, int min, int max) {
		if (value < min || value > max)
			return;
		reg.writeValue(value);
	}
	
	// value = итоговое значение = строка * mul
	private void writeRegFromTF(Register reg, JTextField text, int mul, int min, int max, JTextField forWrite) {
		if (forWrite != null && forWrite != text)
			return;
		double d = Utils.StringToDouble(text.getText());
		// The field is cleared before validation, so rejected input disappears too.
		text.setText("");
		if (Double.isNaN(d))
			return;
		// Scaled and rounded to the register's integer units: "7.25" with mul 100 gives 725, which
		// is written when min is 0 and max is 1200, while "12.5" gives 1250 and is dropped.
		int value = Utils.Round(d * mul);
		if (value < min || value > max)
			return;		// Неверное значение!
		reg.writeValue(value);
	}
		
	/**
	 * Right alignment makes updateRegisterText put a pending write on the left, as "new  -->
	 * current".
	 */
	private static JTextField[] createRegViews(int count, int columns) {
		JTextField[] tfs = new JTextField[count];
		for (int i = 0; i < count; i++) {
			tfs[i] = createRegView(columns);
			tfs[i].setHorizontalAlignment(JTextField.RIGHT);
		}
		return tfs;
	}
	
	private static JTextField[] createRegEdits(int count, int columns, ActionListener writeData) {
		JTextField[] tfs = new JTextField[count];
		for (int i = 0; i < count; i++) {
			tfs[i] = createRegEdit(columns, writeData);
		}
		return tfs;
	}
	
	void resetTF(JTextField[] tfs) {
		for (int i = 0; i < tfs.length; i++)
			tfs[i].setText("");
	}
	
	/**
	 * Builds a label showing the image resource fileName, with the tooltip telling how jumpers are
	 * set.
	 */
	JLabel jumpersImage(String fileName, String toolTip) {
		JLabel image = new JLabel(new ImageIcon(Utils.getResource(fileName)));
		image.setToolTipText(toolTip);
		return image;
	}
	
	/**
	 * Declaration order matters: writeData is initialized before the edit arrays, so
	 * createRegEdits receives a non-null listener. The panel's layout depends on calibration as it
	 * stands when the panel is created.
	 */
	class AInputsPtPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		
		/**
		 * A click on "Записать все" has a button as its source, so one stays null and every filled
		 * edit field is written. A source that is an edit field limits the write to that field.
		 */
		ActionListener writeData = new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if (connection == null)
					return;
				synchronized(connection) {
					JTextField one = null;
					if (event != null)
						one = (event.getSource() instanceof JTextField) ? (JTextField)event.getSource() : null;
					// Only actualAiCount inputs are handled, so rows beyond that count are never
					// written. R1 goes to hregs[16 + i] and R2 to hregs[i].
					for (int i = 0; i < connection.actualAiCount; i++) {
						writeRegFromTF(connection.hregs[16 + i], tfSetR1Pt[i], 1, 0, 65535, one);
						writeRegFromTF(connection.hregs[ 0 + i], tfSetR2Pt[i], 1, 0, 65535, one);						
					}
					updateData();
				}
			}
		};
		
		/**
		 * The temperature column is narrower in calibration mode to leave room for the extra
		 * columns.
		 */
		JTextField tfTempPt[] = createRegViews(8, calibration ? 4 : 8);
		JTextField tfADCPt[] = createRegViews(8, 5);
		JTextField tfR1Pt[] = createRegViews(8, 10);
		JTextField tfR2Pt[] = createRegViews(8, 10);
		JTextField tfSetR1Pt[] = createRegEdits(8, 5, writeData);
		JTextField tfSetR2Pt[] = createRegEdits(8, 5, writeData);
		
		public AInputsPtPanel() {
			super(new MigLayout("", "", ""));			
			setBorder(BorderFactory.createTitledBorder("Ан. входы Pt1000"));
			
			if (calibration) {
				add(new JLabel("<html><b>R1 =  842,7 Ом</b> (-40 °C)</html>"), "skip 3, span 3, al center");
				add(new JLabel("<html><b>R2 = 1535,8 Ом</b> (140 °C)</html>"), "skip 1, span 3, al center, wrap");
			}
			add(jumpersImage("pt1000.png", "Положение перемычек для датчика Pt1000"), "al left");
			add(new JLabel("Темп., °C"), calibration ? "al center" : "al center, wrap");
			if (calibration) {
				add(new JLabel("АЦП"), "al center");
				add(new JLabel("Калибровка R1"), "span 3, al right");
				add(new JLabel("Калибровка R2"), "span 4, al right, wrap");
			}

			// All 8 rows are laid out whatever actualAiCount is, and rows past that count stay
			// empty.
			for (int i = 0; i < 8; i++) {
				add(new JLabel("AI" + (i + 1) + ": "), "al right");
				add(tfTempPt[i], calibration ? "" : "wrap");
				if (calibration) {
					add(tfADCPt[i], "");
					add(tfR1Pt[i], "");
					add(tfSetR1Pt[i], "");
					// The arrow copies the live ADC reading into the set field and focuses it,
					// ready to be written.
					add(createButton("<-", new CopyAction(tfADCPt[i], tfSetR1Pt[i])), "");
					add(tfR2Pt[i], "skip 1");
					add(tfSetR2Pt[i], "");
					add(createButton("<-", new CopyAction(tfADCPt[i], tfSetR2Pt[i])), "wrap");
				}
			}
			if (calibration) {
				add(createButton("Записать все", writeData), "span, al right");
			}
		}

		/**
		 * Temperature is read from iregs[8 + i] in tenths, so 215 shows as 21.5. The ADC column
		 * shares iregs[i] with the NTC and voltage panels.
		 */
		public void updateData() {
			if (!isVisible())
				return;
			for (int i = 0; i < connection.actualAiCount; i++) {
				updateRegister(tfTempPt[i], connection.iregs[ 8 + i], 10, 1, false);
				if (calibration) {
					updateRegister(tfADCPt[i], connection.iregs[ 0 + i], 1, 0, false);
					updateRegister(tfR1Pt[i], connection.hregs[16 + i], 1, 0, false);
					updateRegister(tfR2Pt[i], connection.hregs[ 0 + i], 1, 0, false);					
				}
			}
		}
	}

	/**
	 * Same structure as the Pt1000 panel, with R1 in hregs[24 + i], R∞ in hregs[8 + i] and
	 * temperature in iregs[16 + i].
	 */
	class AInputsNTCPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		
		ActionListener writeData = new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if (connection == null)
					return;
				synchronized(connection) {
					JTextField one = null;
					if (event != null)
						one = (event.getSource() instanceof JTextField) ? (JTextField)event.getSource() : null;
					for (int i = 0; i < connection.actualAiCount; i++) {
						writeRegFromTF(connection.hregs[24 + i], tfSetR1NTC[i], 1, 0, 65535, one);
						writeRegFromTF(connection.hregs[ 8 + i], tfSetR2NTC[i], 1, 0, 65535, one);						
					}
					updateData();
				}
			}
		};
		
		JTextField tfTempNTC[] = createRegViews(8, calibration ? 4 : 8);
		JTextField tfADCNTC[] = createRegViews(8, 5);
		JTextField tfR1NTC[] = createRegViews(8, 10);
		JTextField tfR2NTC[] = createRegViews(8, 10);
		JTextField tfSetR1NTC[] = createRegEdits(8, 5, writeData);
		JTextField tfSetR2NTC[] = createRegEdits(8, 5, writeData);
		
		public AInputsNTCPanel() {
			super(new MigLayout("", "", ""));			
			setBorder(BorderFactory.createTitledBorder("Ан. входы NTC 10k"));
			
			if (calibration) {
				add(new JLabel("<html><b>R1 =  842,7 Ом</b> (&gt;105 °C)</html>"), "skip 3, span 3, al center");
				add(new JLabel("<html><b>R∞</b> (&lt;-40 °C)</html>"), "skip 1, span 3, al center, wrap");
			}
			add(jumpersImage("ntc.png", "Положение перемычек для датчика NTC"), "al left");
			add(new JLabel("Темп., °C"), calibration ? "al center" : "al center, wrap");
			if (calibration) {
				add(new JLabel("АЦП"), "al center");
				add(new JLabel("Калибровка R1"), "span 3, al right");
				add(new JLabel("Калибровка R∞"), "span 4, al right, wrap");
			}

			for (int i = 0; i < 8; i++) {
				add(new JLabel("AI" + (i + 1) + ": "), "al right");
				add(tfTempNTC[i], calibration ? "" : "wrap");
				if (calibration) {
					add(tfADCNTC[i], "");
					add(tfR1NTC[i], "");
					add(tfSetR1NTC[i], "");
					add(createButton("<-", new CopyAction(tfADCNTC[i], tfSetR1NTC[i])), "");
					add(tfR2NTC[i], "skip 1");
					add(tfSetR2NTC[i], "");
					add(createButton("<-", new CopyAction(tfADCNTC[i], tfSetR2NTC[i])), "wrap");
				}
			}
			if (calibration) {
				add(createButton("Записать все", writeData), "span, al right");
			}
		}

		public void updateData() {
			if (!isVisible())
				return;
			for (int i = 0; i < connection.actualAiCount; i++) {
				updateRegister(tfTempNTC[i], connection.iregs[ 16 + i], 10, 1, false);
				if (calibration) {
					updateRegister(tfADCNTC[i], connection.iregs[ 0 + i], 1, 0, false);
					updateRegister(tfR1NTC[i], connection.hregs[ 24 + i], 1, 0, false);
					updateRegister(tfR2NTC[i], connection.hregs[ 8 + i], 1, 0, false);					
				}
			}
		}
	}
	
	/**
	 * One calibration value per input, stored in hregs[32 + i]. The voltage is read from iregs[24
	 * + i] in hundredths, so 1000 shows as 10.00.
	 */
	class AInputsVoltPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		
		ActionListener writeData = new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if (connection == null)
					return;
				synchronized(connection) {
					JTextField one = null;
					if (event != null)
						one = (event.getSource() instanceof JTextField) ? (JTextField)event.getSource() : null;
					for (int i = 0; i < connection.actualAiCount; i++) {
						// Unlike the temperature panels, each input has only one calibration
						// register to write.
						writeRegFromTF(connection.hregs[32 + i], tfSetVolt[i], 1, 0, 65535, one);
					}
					updateData();
				}
			}
		};
		
		JTextField tfVoltage[] = createRegViews(8, calibration ? 4 : 8);
		JTextField tfADCVolt[] = createRegViews(8, 5);
		JTextField tfCalVolt[] = createRegViews(8, 10);
		JTextField tfSetVolt[] = createRegEdits(8, 5, writeData);
		
		public AInputsVoltPanel() {
			super(new MigLayout("", "", ""));			
			setBorder(BorderFactory.createTitledBorder("Ан. входы 0-10 В"));

			if (calibration) {
				add(new JLabel("<html><b>U =  10 В</b></html>"), "skip 3, span 3, al center, wrap");
			}
			add(jumpersImage("volts.png", "Положение перемычек для измерения напряжения"), "al left");
			add(new JLabel("Напр., В"), calibration ? "al center" : "al center, wrap");
			if (calibration) {
				add(new JLabel("АЦП"), "al center");
				add(new JLabel("Калибровка U"), "span 3, al right, wrap");
			}

			for (int i = 0; i < 8; i++) {
				add(new JLabel("AI" + (i + 1) + ": "), "al right");
				add(tfVoltage[i], calibration ? "" : "wrap");
				if (calibration) {
					add(tfADCVolt[i], "");
					add(tfCalVolt[i], "");
					add(tfSetVolt[i], "");
					add(createButton("<-", new CopyAction(tfADCVolt[i], tfSetVolt[i])), "wrap");
				}
			}
			if (calibration) {
				add(createButton("Записать все", writeData), "span, al right");
			}
		}
		
		public void reset() {
			resetTF(tfSetVolt);
		}

		public void updateData() {
			if (!isVisible())
				return;
			for (int i = 0; i < connection.actualAiCount; i++) {
				updateRegister(tfVoltage[i], connection.iregs[ 24 + i], 100, 2, false);
				if (calibration) {
					updateRegister(tfADCVolt[i], connection.iregs[ 0 + i], 1, 0, false);
					updateRegister(tfCalVolt[i], connection.hregs[32 + i], 1, 0, false);				
				}
			}
		}
	}
	
	// Обработка нажатий стрелочек и Escape
	class UpDownHandler extends KeyAdapter {
		private final int regAddr;
		private final JTextField tf;
		
		public UpDownHandler (int regAddr, JTextField tf) {
			this.regAddr = regAddr;
			this.tf = tf;
		}

		/**
		 * The new value starts from the field's own number, or, if it holds none, from the pending
		 * write, else from the current value. The result must stay within 0..1023: with an empty
		 * field and a register at 1020, Ctrl+Up gives 1030 and is ignored.
		 */
		private void incRegValue(int inc) {
			if (connection == null)
				return;
			Register reg = connection.hregs[regAddr];
			synchronized(connection) {
				if (!reg.isGood())
					return;
				int value = Utils.StringToIntDef(tf.getText(), -1);
				if (value < 0) {
					value = reg.isWriting() ? reg.writingValue() : reg.getValue();
				}
				value += inc;
				if (value < 0 || value > 1023)
					return;
				reg.writeValue(value);
				// The written value is put back in the field, so repeated presses keep counting
				// from it.
				tf.setText(Integer.toString(value));
			}
		}
		
		@Override
		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_UP)
				incRegValue(e.isControlDown() ? 10 : 1);
			if (e.getKeyCode() == KeyEvent.VK_DOWN)
				incRegValue(e.isControlDown() ? -10 : -1);
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
				tf.setText("");
		}
	}
	
	// Копирование текста из одного поля в другое
	class CopyAction implements ActionListener {
		final JTextField src, tgt;
		
		CopyAction(JTextField src, JTextField tgt) {
			this.src = src;
			this.tgt = tgt;
		}
		
		@Override
		public void actionPerformed(ActionEvent event) {
			tgt.setText(src.getText());
			// Focus moves to the target so Enter can write the copied value right away.
			tgt.requestFocusInWindow();
		}
	}
	
	class AOutputsPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		
		ActionListener writeData = new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if (connection == null)
					return;
				synchronized(connection) {
					JTextField one = null;
					if (event != null)
						one = (event.getSource() instanceof JTextField) ? (JTextField)event.getSource() : null;
					for (int i = 0; i < connection.actualAoCount; i++) {
						// The output setpoint is entered in volts and stored in hundredths up to
						// 1200. DAC and W take raw values from 0 to 65535.
						writeRegFromTF(connection.hregs[52 + i], tfSetOut[i], 100, 0, 1200, one);
						writeRegFromTF(connection.hregs[40 + i], tfSetDAC[i], 1, 0, 65535, one);
						writeRegFromTF(connection.hregs[46 + i], tfSetW[i], 1, 0, 65535, one);						
					}
					updateData();
				}
			}
		};
		
		JTextField tfOut[] = createRegViews(4, 10);
		JTextField tfDAC[] = createRegViews(4, 10);
		JTextField tfW[] = createRegViews(4, 10);
		JTextField tfSetDAC[] = createRegEdits(4, 6, writeData);
		JTextField tfSetW[] = createRegEdits(4, 5, writeData);
		JTextField tfSetOut[] = createRegEdits(4, 5, writeData);
		
		public AOutputsPanel() {
			super(new MigLayout("", "", ""));
			setBorder(BorderFactory.createTitledBorder("Аналоговые выходы"));
			
			add(new JLabel("Напряжение, В"), "skip 1, span 2, al right");
			if (calibration) {
				add(new JLabel("Значение ЦАП"), "span 2, al right");
				add(new JLabel("Калибовка W"), "span 2, al right, wrap");
			}
			
			for (int i = 0; i < 4; i++) {
				// Without calibration, each row starts on a new line, since there is no trailing
				// wrap.
				add(new JLabel("AO" + (i + 1) + ": "), calibration ? "al right" : "al right, newline");
				add(tfOut[i], "");
				if (calibration) {
					add(tfSetOut[i], "");
					add(tfDAC[i], "");
					add(tfSetDAC[i], "");
					// The DAC field can also be stepped live with the arrow keys through
					// UpDownHandler on hregs[40 + i].
					tfSetDAC[i].addKeyListener(new UpDownHandler(40 + i, tfSetDAC[i]));
					add(tfW[i], "");
					add(tfSetW[i], "");
					add(createButton("<-", new CopyAction(tfDAC[i], tfSetW[i])), "wrap");					
				}
			}
			if (calibration) {
				add(createButton("Записать все", writeData), "span, al right");
			}
		}
		
		/**
		 * Loops over the 4 fixed fields rather than actualAoCount, reading voltage from hregs[52 +
		 * i], DAC from hregs[40 + i] and W from hregs[46 + i].
		 */
		public void updateData() {
			if (!isVisible())
				return;
			for (int i = 0; i < tfOut.length; i++) {
				updateRegister(tfOut[i], connection.hregs[52 + i], 100, 2, false);
			}
			for (int i = 0; i < tfDAC.length; i++) {
				updateRegister(tfDAC[i], connection.hregs[40 + i], 1, 0, false);
			}
			for (int i = 0; i < tfW.length; i++) {
				updateRegister(tfW[i], connection.hregs[46 + i], 1, 0, false);
			}
		}
	}

	class DOutputsPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		
		/**
		 * Writes 1 to every entry of connection.coils. Its length, not the 7 views, sets the
		 * count.
		 */
		ActionListener coilsOn = new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if (connection == null)
					return;
				synchronized(connection) {
					for (int i = 0; i < connection.coils.length; i++)
						writeReg(connection.coils[i], 1, 0, 1);
					updateData();
				}
			}
		};
		ActionListener coilsOff = new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				if (connection == null)
					return;
				synchronized(connection) {
					for (int i = 0; i < connection.coils.length; i++)
						writeReg(connection.coils[i], 0, 0, 1);
					updateData();
				}
			}
		};
	
		JTextField tfCoils[] = createRegViews(7, 7);
		
		public DOutputsPanel() {
			super(new MigLayout("", "", ""));
			setBorder(BorderFactory.createTitledBorder("Дискретные выходы"));
			
			for (int i = 0; i < 7; i++) {
				// Indexes 0..4 are labelled DO1..DO5 and indexes 5 and 6 are labelled FDO1 and
				// FDO2.
				add(new JLabel((i < 5 ? "DO" + (i + 1) : "FDO" + (i - 5 + 1)) + ": "), "al right");
				add(tfCoils[i], calibration ? "" : "wrap");
				if (calibration) {
					JButton button = new JButton("1/0");
					button.addActionListener(new CoilAction(i));
					add(button, "wrap");
				}
			}
			
			if (calibration) {					
				JPanel pnlButtons = new JPanel(new MigLayout("", "", ""));
				JButton button1 = new JButton("Все 1");
				button1.addActionListener(coilsOn);
				pnlButtons.add(button1, "");
				JButton button0 = new JButton("Все 0");
				button0.addActionListener(coilsOff);
				pnlButtons.add(button0, "");
				add(pnlButtons, "span, al center");
			}
		}
		
		/**
		 * Toggles from the coil's last read value, not from a pending write. 0 becomes 1, and any
		 * other value becomes 0.
		 */
		class CoilAction implements ActionListener {
			final int address;
			
			public CoilAction(int address) {
				this.address = address;
			}
			
			public void actionPerformed(ActionEvent event) {
				if (connection == null)
					return;
				synchronized(connection) {
					Register coil = connection.coils[address];
					writeReg(coil, coil.getValue() == 0 ? 1 : 0, 0, 1);
					updateData();
				}
			}			
		}
		
		/**
		 * Passing true colours each coil green when it reads 1.
		 */
		public void updateData() {
			if (!isVisible())
				return;
			for (int i = 0; i < tfCoils.length; i++) {
				updateRegister(tfCoils[i], connection.coils[i], 1, 0, true);
			}
		}
	}
	
	// offset - с какого по счёту входа начинается второй столбец
	class DInputsPanel extends JPanel {
		private static final long serialVersionUID = 1L;
	
		JTextField tfDI[] = createRegViews(12, 4);
		
		/**
		 * With offset 6, each of rows 0..5 shows DI(i+1) beside DI(i+7). A pair is only formed
		 * while i + offset stays inside the 12 fields, and any other row holds a single input.
		 */
		public DInputsPanel(int offset) {
			super(new MigLayout("", "[][]20[][]", ""));
			setBorder(BorderFactory.createTitledBorder("Дискретные входы"));
			add(jumpersImage("pt1000.png", "Положение перемычек для дискретного входа"), "al left");
			add(new JLabel("перемычки - как Pt1000"), "span, al right, wrap");
			for (int i = 0; i < Math.min(offset, tfDI.length); i++) {
				if (i + offset < tfDI.length) {
					add(new JLabel("DI" + (i + 1) + ": "), "al right");
					add(tfDI[i], "");
					add(new JLabel("DI" + (i + offset + 1) + ": "), "al right");
					add(tfDI[i + offset], "wrap");
				} else {
					add(new JLabel("DI" + (i + 1) + ": "), "al right");
					add(tfDI[i], "wrap");
				}
			}
		}
		
		/**
		 * Only actualDiCount inputs are refreshed, and set inputs turn green.
		 */
		public void updateData() {
			if (!isVisible())
				return;
			for (int i = 0; i < connection.actualDiCount; i++)
				updateRegister(tfDI[i], connection.dinputs[i], 1, 0, true);
		}
	}
	
	class ClockParamsPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		
		/**
		 * Writes every field at once, with forWrite null. Blank fields are skipped whenever
		 * parsing yields NaN, and a combo left on index 0 fails its min of 1, so only the parts
		 * the user filled in change.
		 */
		ActionListener write = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				if (connection == null)
					return;
				synchronized(connection) {
					writeRegFromTF(connection.hregs[68], tfSetSecond, 1, 0, 59, null);
					writeRegFromTF(connection.hregs[69], tfSetMinute, 1, 0, 59, null);
					writeRegFromTF(connection.hregs[70], tfSetHour, 1, 0, 23, null);
					// The weekday index is the value, 1..7, and is reset to the blank entry right
					// after use.
					writeReg(connection.hregs[71], cbxSetDOW.getSelectedIndex(), 1, 7);
					cbxSetDOW.setSelectedIndex(0);	// В позицию 0
					writeRegFromTF(connection.hregs[72], tfSetDate, 1, 1, 31, null);					
					writeReg(connection.hregs[73], cbxSetMonth.getSelectedIndex(), 1, 12);
					cbxSetMonth.setSelectedIndex(0);
					// The year is two digits, 0..99.
					writeRegFromTF(connection.hregs[74], tfSetYear, 1, 0, 99, null);		
					updateData();
				}
			}
		};
		
		/**
		 * The combos share an EnterHandler that has no field, so Enter on either of them runs the
		 * full write.
		 */
		EnterHandler enter = new EnterHandler(write, null);
		
		JTextField tfSeconds = createRegView(14);
		JTextField tfMinutes = createRegView(14);
		JTextField tfHours = createRegView(14);
		JTextField tfDayOfWeek = createRegView(14);
		JTextField tfDayOfMonth = createRegView(14);
		JTextField tfMonth = createRegView(14);
		JTextField tfYear = createRegView(14);				
		
		/**
		 * These are declared after write, so each edit field gets a non-null listener.
		 */
		JTextField tfSetSecond = createRegEdit(4, write);
		JTextField tfSetMinute = createRegEdit(4, write);
		JTextField tfSetHour = createRegEdit(4, write);
		RegComboBox cbxSetDOW = createRegCombo(WEEKDAY, enter);
		JTextField tfSetDate = createRegEdit(4, write);
		RegComboBox cbxSetMonth = createRegCombo(MONTH, enter);
		JTextField tfSetYear = createRegEdit(4, write);
		
		protected JButton btnWrite = createButton("Записать", write);
		
		/**
		 * Fills every set field from the local clock and then runs write with a null event, so all
		 * of them are written together.
		 */
		protected JButton btnSync = createButton("Зап. текущее время", new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				Calendar calendar = Calendar.getInstance();
				// The year keeps only its last two digits, matching the 0..99 range of the write.
				tfSetYear.setText(Integer.toString(calendar.get(Calendar.YEAR) % 100));
				// Calendar months count from 0, so adding 1 lines them up with the MONTH table.
				cbxSetMonth.setSelectedIndex(calendar.get(Calendar.MONTH) + 1);
				tfSetDate.setText(Integer.toString(calendar.get(Calendar.DAY_OF_MONTH)));
				// Calendar counts Sunday as 1 through Saturday as 7. Subtracting 1 and mapping 0
				// to 7 gives Monday as 1 through Sunday as 7, the order of WEEKDAY.
				int dow = calendar.get(Calendar.DAY_OF_WEEK) - 1;
				if (dow == 0)
					dow = 7;
				cbxSetDOW.setSelectedIndex(dow);
				tfSetHour.setText(Integer.toString(calendar.get(Calendar.HOUR_OF_DAY)));
				tfSetMinute.setText(Integer.toString(calendar.get(Calendar.MINUTE)));
				tfSetSecond.setText(Integer.toString(calendar.get(Calendar.SECOND)));
				write.actionPerformed(null);
			}
		});
		
		public ClockParamsPanel() {
			super(new MigLayout("", "", ""));
			setBorder(BorderFactory.createTitledBorder("Настройка часов"));
			
			add(new JLabel("Год:"), "al right");
			add(tfYear, "");
			add(tfSetYear, "wrap");
			add(new JLabel("Месяц:"), "al right");
			add(tfMonth, "");
			add(cbxSetMonth, "wrap");
			add(new JLabel("День:"), "al right");
			add(tfDayOfMonth, "");
			add(tfSetDate, "wrap");
			add(new JLabel("День недели:"), "al right");
			add(tfDayOfWeek, "");
			add(cbxSetDOW, "wrap");
			add(new JLabel("Час:"), "al right");
			add(tfHours, "");
			add(tfSetHour, "wrap");
			add(new JLabel("Минута:"), "al right");
			add(tfMinutes, "");
			add(tfSetMinute, "wrap");		
			add(new JLabel("Секунда:"), "al right");
			add(tfSeconds, "");
			add(tfSetSecond, "wrap");
			add(btnSync, "span 2");
			add(btnWrite, "");
		}
		
		/**
		 * Weekday and month are first shown as numbers and then replaced by their names. Only text
		 * that parses to an index inside the table is replaced, so "-" and pending-write strings
		 * stay as they are.
		 */
		public void updateData() {
			if (!isVisible())
				return;
			updateRegister(tfSeconds, connection.hregs[68], 1, 0, false);
			updateRegister(tfMinutes, connection.hregs[69], 1, 0, false);
			updateRegister(tfHours, connection.hregs[70], 1, 0, false);
			updateRegister(tfDayOfWeek, connection.hregs[71], 1, 0, false);
			int dow = Utils.StringToIntDef(tfDayOfWeek.getText(), -1);
			if (dow > 0 && dow < WEEKDAY.length)
				tfDayOfWeek.setText(WEEKDAY[dow]);
			updateRegister(tfDayOfMonth, connection.hregs[72], 1, 0, false);
			updateRegister(tfMonth, connection.hregs[73], 1, 0, false);
			int month = Utils.StringToIntDef(tfMonth.getText(), -1);
			if (month > 0 && month < MONTH.length)
				tfMonth.setText(MONTH[month]);		
			updateRegister(tfYear, connection.hregs[74], 1, 0, false);
		}
	}
	
	/**
	 * Register layout from startAddr: address at +0, speed at +1, stop bits at +2, parity at +3.
	 */
	class NetParamsPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		private final int startAddr;
		
		ActionListener write = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				if (connection == null)
					return;
				synchronized(connection) {
					// The device address must be 1..254.
					writeRegFromTF(connection.hregs[startAddr], tfSetNetId, 1, 1, 254, null);
					// The combo index is shifted down by one, so "19200" at index 5 writes 4, and
					// the blank entry gives -1, which is rejected.
					writeReg(connection.hregs[startAddr + 1], cbxSetNetSpeed.getSelectedIndex() - 1, 0, 5);
					cbxSetNetSpeed.setSelectedIndex(0);	// В позицию 0
					writeReg(connection.hregs[startAddr + 3], cbxSetNetParity.getSelectedIndex() - 1, 0, 2);
					cbxSetNetParity.setSelectedIndex(0);
					// The stop bits index is the value itself, 1 or 2. The blank entry gives 0 and
					// is rejected by the min of 1.
					writeReg(connection.hregs[startAddr + 2], cbxSetNetStopBits.getSelectedIndex(), 1, 2);
					cbxSetNetStopBits.setSelectedIndex(0);					
					updateData();
				}
			}
		};
		
		EnterHandler enter = new EnterHandler(write, null);
		
		JTextField tfNetId = createRegView(14);
		JTextField tfNetSpeed = createRegView(14);
		JTextField tfNetParity = createRegView(14);
		JTextField tfNetStopBits = createRegView(14);
		
		JTextField tfSetNetId = createRegEdit(4, write);
		RegComboBox cbxSetNetSpeed = createRegCombo(SPEED, enter);
		RegComboBox cbxSetNetParity = createRegCombo(PARITY, enter);
		RegComboBox cbxSetNetStopBits = createRegCombo(STOP_BITS, enter);
		
		protected JButton btnWrite = createButton("Записать", write);
		
		public NetParamsPanel(int startAddress, String title) {
			super(new MigLayout("", "", ""));
			setBorder(BorderFactory.createTitledBorder(title));
			
			startAddr = startAddress;
			
			add(new JLabel("Адрес:"), "al right");
			add(tfNetId, "");
			add(tfSetNetId, "wrap");
			add(new JLabel("Скорость:"), "al right");
			add(tfNetSpeed, "");
			add(cbxSetNetSpeed, "wrap");
			add(new JLabel("Контроль четности:"), "al right");
			add(tfNetParity, "");
			add(cbxSetNetParity, "wrap");
			add(new JLabel("Стоп-биты:"), "al right");
			add(tfNetStopBits, "");
			add(cbxSetNetStopBits, "wrap");
			add(btnWrite, "skip 1");
		}
		
		/**
		 * Shifts the register code by one to index PARITY past its blank entry: 0 shows "NO" and 2
		 * shows "ODD". Any other code shows as it is.
		 */
		private String parityString(int value) {
			int index = value + 1;
			if (index >= 0 && index < PARITY.length)
				return PARITY[index];
			return Integer.toString(value);
		}
		
		/**
		 * The speed code is shown as its baud text when it is 0..5, so a register value of 3 shows
		 * "9600".
		 */
		public void updateData() {
			if (!isVisible())
				return;
			updateRegister(tfNetId, connection.hregs[startAddr], 1, 0, false);
			updateRegister(tfNetSpeed, connection.hregs[startAddr + 1], 1, 0, false);
			int speed = Utils.StringToIntDef(tfNetSpeed.getText(), -1);
			if (speed >= 0 && speed < SPEED.length - 1)
				tfNetSpeed.setText(SPEED[speed + 1]);
			// Parity is passed straight to updateRegisterText, because updateRegister only formats
			// numbers and here both the current and the pending value have to appear as names.
			Register reg = connection.hregs[startAddr + 3];
			updateRegisterText(tfNetParity, 
					reg.isGood() ? parityString(reg.getValue()) : "-",
					reg.isWriting() ? parityString(reg.writingValue()) : null);
			updateRegister(tfNetStopBits, connection.hregs[startAddr + 2], 1, 0, false);
		}
	}
}
