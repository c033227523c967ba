/*
 * Drives the real program end to end. The frame is created once through Main.main, and each test
 * starts the stub controller process with its own register values and connects through the real
 * dialog to target/ttyATOM. It then checks widgets on the EDT and waits for the write lines the
 * stub prints. After each test the connection is closed and the stub's process tree is killed, so
 * later tests start from a disconnected frame. Helpers run code on the EDT with invokeAndWait,
 * poll conditions for up to 15 s, find dialogs and buttons by text, and deliver key presses
 * straight to listeners.
 */
package certa.atom.tool;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Каждое действие окна - через программу, ConnectionThread, последовательный порт и стенд-ин
 * контроллера (stubs/controller), запущенный так же, как его запускает пользователь.
 */
class MainFrameTest {
	static final String PORT = "target/ttyATOM";
	static MainFrame frame;
	Process stub;
	/**
	 * Filled by the reader thread from startStub while the test thread reads it, hence a
	 * copy-on-write list.
	 */
	final List<String> writes = new CopyOnWriteArrayList<>();	// Записи, напечатанные стенд-ином

	@BeforeAll
	static void startProgram() throws Exception {
		Main.main(new String[0]);
		waitFor(() -> Main.frameInstance() != null && Main.frameInstance().isShowing());
		frame = Main.frameInstance();
	}

	@AfterEach
	void disconnect() throws Exception {
		// Runs after every test, connected or not; the wait shows the frame has dropped its
		// connection before the stub is killed.
		onEdt(() -> frame.btnDisconnect.doClick());
		waitFor(() -> frame.connection == null);
		if (stub != null) {
			// Child processes are destroyed first so that nothing the script started keeps running
			// once the script itself ends.
			stub.descendants().forEach(ProcessHandle::destroy);
			stub.destroy();
			stub.waitFor();
		}
	}

	@Test
	void startsWithIntro() throws Exception {
		assertTrue(onEdt(() -> frame.pnlMainContent.getComponent(0) == frame.pnlIntro));
		assertTrue(frame.lblStatusNotConnected.isShowing());
		assertEquals("Не подключено", frame.lblStatusNotConnected.getText());
		assertTrue(frame.getTitle().startsWith("Atom Tool v"));
	}

	@Test
	void connectShowsController() throws Exception {
		// Modes 5 sets the values 1 and 4, that is, init and calibration, as asserted below.
		connect(false, "--model", "ATOM-8", "--version", "1.2", "--prog", "PUMPS", "--modes", "5", "--stack", "42");
		onEdt(() -> {
			assertEquals(frame.scroll, frame.pnlMainContent.getComponent(0));
			assertTrue(frame.lblModel.getText().contains("ATOM-8"));
			assertEquals("Прошивка: 1.2", frame.lblVersion.getText());
			assertTrue(frame.lblProgName.getText().contains("PUMPS"));
			assertTrue(frame.lblModeInit.isVisible() && frame.lblModeCalibr.isVisible());
			assertFalse(frame.lblModeNoProg.isVisible() || frame.lblModeProg.isVisible());
			// The getDescr text with the dialog defaults: 9600, parity NO shown as N, and one stop
			// bit.
			assertTrue(frame.lblStatusPort.getText().contains(PORT + " 9600 8N1, адрес 1"));
			assertEquals("42", frame.lblStatusStack.getText());
			assertTrue(Integer.parseInt(frame.lblStatusRequests.getText()) > 0);
			assertEquals("0", frame.lblStatusErrors.getText());
			assertFalse(frame.btnConnect.isEnabled());
		});
	}

	@Test
	void connectErrorsReturnToIntro() throws Exception {
		// The stub makes PORT exist with a slave at address 1. A missing path fails to open, while
		// address 2 on PORT fails at the first holding-register read.
		startStub();
		// Порта нет
		assertEquals("Не удалось открыть порт /dev/ttyNONE", failedConnect("/dev/ttyNONE", 1));
		// Порт есть, но по адресу 2 никто не отвечает
		assertEquals("Контроллер не отвечает. Проверьте порт, скорость и адрес", failedConnect(PORT, 2));
		assertTrue(onEdt(() -> frame.pnlMainContent.getComponent(0) == frame.pnlIntro && frame.btnConnect.isEnabled()));
	}

	@Test
	void disconnectShowsIntro() throws Exception {
		// Без программы её имя не показывается; запись ПО
		connect(false, "--prog", "PUMPS", "--modes", "10");
		// Modes 10 sets the values 2 and 8, no program and programming; with no program, the name
		// from --prog is expected to be blank.
		onEdt(() -> {
			assertEquals("", frame.lblProgName.getText());
			assertTrue(frame.lblModeNoProg.isVisible() && frame.lblModeProg.isVisible());
			assertFalse(frame.lblModeInit.isVisible() || frame.lblModeCalibr.isVisible());
		});
		onEdt(() -> frame.btnDisconnect.doClick());
		waitFor(() -> frame.connection == null);
		onEdt(() -> {
			assertEquals(frame.pnlIntro, frame.pnlMainContent.getComponent(0));
			assertTrue(frame.lblStatusNotConnected.isVisible());
			assertEquals(MainFrame.TITLE, frame.getTitle());
			assertEquals("", frame.lblModel.getText());
		});
	}

	@Test
	void analogInputsShowScaledValues() throws Exception {
		// Два входа у модели: третий не обновляется
		connect(false, "--ai", "2", "--ir", "8=235", "--ir", "17=1234", "--ir", "24=1000", "--ir", "10=300");
		// Register value 235 is expected as 23.5, 1234 as 123.4 and 1000 as 10.00. Register 10,
		// read for the third Pt input, must stay blank because the stub reports only two analog
		// inputs.
		onEdt(() -> {
			assertEquals("23.5", frame.pnlAnalogInPt.tfTempPt[0].getText());
			assertEquals("123.4", frame.pnlAnalogInNTC.tfTempNTC[1].getText());
			assertEquals("10.00", frame.pnlAnalogInVolt.tfVoltage[0].getText());
			assertEquals("", frame.pnlAnalogInPt.tfTempPt[2].getText());
		});
	}

	@Test
	void calibrationWritesOneOrAll() throws Exception {
		connect(true, "--ir", "0=1234", "--hr", "16=800");
		MainFrame.AInputsPtPanel pt = frame.pnlAnalogInPt;
		onEdt(() -> {
			assertTrue(frame.getTitle().endsWith(" - КАЛИБРОВКА"));
			assertEquals("1234", pt.tfADCPt[0].getText());
			assertEquals("800", pt.tfR1Pt[0].getText());
			pt.tfSetR1Pt[0].setText("850");
			pt.tfSetR2Pt[0].setText("900");
			// Enter in one set-point field writes only that value. R1 goes to holding register 16,
			// while R2 waits for «Записать все», which sends it to register 0.
			press(pt.tfSetR1Pt[0], KeyEvent.VK_ENTER, 0);
		});
		expectWrites("hr 16 = 850");
		onEdt(() -> {
			assertFalse(writes.contains("hr 0 = 900"));
			assertEquals("900", pt.tfSetR2Pt[0].getText());
			button(pt, "Записать все", 0).doClick();
		});
		expectWrites("hr 0 = 900");
		// «<-» переносит показание АЦП в поле ввода
		onEdt(() -> {
			button(pt, "<-", 0).doClick();
			assertEquals("1234", pt.tfSetR1Pt[0].getText());
		});
	}

	@Test
	void analogOutputsWriteVoltsDacAndW() throws Exception {
		connect(true, "--hr", "40=100");
		MainFrame.AOutputsPanel out = frame.pnlAnalogOut;
		// 13 V is above the 12.00 V limit, so holding register 52 must never be written; 5.5 V is
		// sent as 550, in hundredths of a volt.
		enter(out.tfSetOut[0], "13");		// 13 В - больше 12.00 В, не пишется
		enter(out.tfSetOut[1], "5.5");
		enter(out.tfSetW[0], "77");
		expectWrites("hr 53 = 550", "hr 46 = 77");
		assertFalse(writes.stream().anyMatch(w -> w.startsWith("hr 52 ")));
		// Стрелки меняют ЦАП на 1, с Ctrl - на 10, и сразу пишут
		onEdt(() -> press(out.tfSetDAC[0], KeyEvent.VK_UP, 0));
		expectWrites("hr 40 = 101");
		// From 101, Ctrl+Up adds 10 to give 111, and Down then takes 1 to give 110.
		onEdt(() -> press(out.tfSetDAC[0], KeyEvent.VK_UP, InputEvent.CTRL_DOWN_MASK));
		expectWrites("hr 40 = 111");
		onEdt(() -> press(out.tfSetDAC[0], KeyEvent.VK_DOWN, 0));
		expectWrites("hr 40 = 110");
		assertEquals("110", onEdt(() -> out.tfSetDAC[0].getText()));
	}

	@Test
	void digitalInputsGreenWhereOne() throws Exception {
		connect(false, "--di", "3=1", "--di", "11=1");
		onEdt(() -> {
			JTextField[] di = frame.pnlDigitalIn.tfDI;
			assertEquals("1", di[3].getText());
			assertEquals(Color.GREEN, di[11].getBackground());
			assertEquals("0", di[0].getText());
			assertNotEquals(Color.GREEN, di[0].getBackground());
		});
	}

	@Test
	void digitalOutputsToggleAndSetAll() throws Exception {
		connect(true, "--coil", "2=1");
		MainFrame.DOutputsPanel dout = frame.pnlDigitalOut;
		onEdt(() -> {
			assertEquals("1", dout.tfCoils[2].getText());
			assertEquals(Color.GREEN, dout.tfCoils[2].getBackground());
			// The third «1/0» button toggles coil 2 from 1 to 0. «Все 1» and «Все 0» are checked
			// on the first and last of the seven coils.
			button(dout, "1/0", 2).doClick();
		});
		expectWrites("coil 2 = 0");
		onEdt(() -> button(dout, "Все 1", 0).doClick());
		expectWrites("coil 0 = 1", "coil 6 = 1");
		onEdt(() -> button(dout, "Все 0", 0).doClick());
		expectWrites("coil 0 = 0", "coil 6 = 0");
	}

	@Test
	void portParamsShownByNameAndWritten() throws Exception {
		// Port 1 uses holding registers 59 for id, 60 for speed index, 61 for stop bits and 62 for
		// parity index. Port 2 starts at 64, so its parity is at 67. Speed index 4 is expected as
		// 19200 and 5 as 38400.
		connect(false, "--hr", "59=5", "--hr", "60=4", "--hr", "61=1", "--hr", "62=0", "--hr", "67=2");
		MainFrame.NetParamsPanel port1 = frame.pnlNetParams1;
		onEdt(() -> {
			assertEquals("5", port1.tfNetId.getText());
			assertEquals("19200", port1.tfNetSpeed.getText());
			assertEquals("NO", port1.tfNetParity.getText());
			assertEquals("ODD", frame.pnlNetParams2.tfNetParity.getText());
			port1.tfSetNetId.setText("10");
			port1.cbxSetNetSpeed.setSelectedItem("38400");
			port1.cbxSetNetParity.setSelectedItem("EVEN");
			port1.cbxSetNetStopBits.setSelectedItem("2");
			port1.btnWrite.doClick();
		});
		expectWrites("hr 59 = 10", "hr 60 = 5", "hr 62 = 1", "hr 61 = 2");
		enter(frame.pnlNetParams2.tfSetNetId, "300");	// Адрес вне 1..254 не пишется
		enter(frame.pnlNetParams2.tfSetNetId, "7");
		expectWrites("hr 64 = 7");
		assertFalse(writes.contains("hr 64 = 300"));
	}

	@Test
	void clockShownByNameAndWritten() throws Exception {
		// Day of week 3, month 12 and year 26 are expected to be shown by name and as two digits.
		connect(false, "--hr", "71=3", "--hr", "73=12", "--hr", "74=26");
		MainFrame.ClockParamsPanel clock = frame.pnlClockParams;
		onEdt(() -> {
			assertEquals("СР", clock.tfDayOfWeek.getText());
			assertEquals("декабрь", clock.tfMonth.getText());
			assertEquals("26", clock.tfYear.getText());
			clock.tfSetHour.setText("23");
			clock.tfSetMinute.setText("60");	// Вне 0..59
			clock.cbxSetDOW.setSelectedIndex(7);
			clock.cbxSetMonth.setSelectedIndex(2);
			// Minute 60 is out of range, so register 69 is skipped while hour, day of week and
			// month are written; the combo indices 7 and 2 are written as they stand.
			clock.btnWrite.doClick();
		});
		expectWrites("hr 70 = 23", "hr 71 = 7", "hr 73 = 2");
		assertFalse(writes.stream().anyMatch(w -> w.startsWith("hr 69 ")));
		writes.clear();
		Calendar now = Calendar.getInstance();
		onEdt(() -> clock.btnSync.doClick());
		// Sync writes the two-digit year, the month plus 1 because Calendar months start at 0, and
		// the day of the month.
		expectWrites("hr 74 = " + now.get(Calendar.YEAR) % 100, "hr 73 = " + (now.get(Calendar.MONTH) + 1),
				"hr 72 = " + now.get(Calendar.DAY_OF_MONTH));
	}

	@Test
	void closingStopsConnectionAndKeepsMaximized() throws Exception {
		// Reset first, so a true value afterwards can only come from the close.
		Main.props.saveBool(MainFrame.PROP_MAXIMIZE, false);
		connect(true);	// Калибровка разворачивает окно
		waitFor(() -> frame.getExtendedState() == Frame.MAXIMIZED_BOTH);
		onEdt(() -> {
			frame.windowClosing(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			frame.setDefaultCloseOperation(MainFrame.DO_NOTHING_ON_CLOSE);	// Тесты продолжаются
		});
		waitFor(() -> frame.connection == null);
		// A new Settings rereads the file, so this proves the flag reached disk.
		assertTrue(new Settings().getBool(MainFrame.PROP_MAXIMIZE, false));
		// Следующий запуск открывает окно развёрнутым
		assertTrue(onEdt(() -> {
			// A fresh frame reads the saved flag while it is built, and it is disposed at once.
			MainFrame next = new MainFrame();
			next.dispose();
			return next.getExtendedState() == Frame.MAXIMIZED_BOTH;
		}));
	}

	@Test
	void pendingWriteShownBesideCurrent() throws Exception {
		connect(true, "--hr", "52=120", "--hr", "62=0");
		onEdt(() -> {
			// Holding the connection's monitor stops the polling thread from sending and clearing
			// these pending values before updateData shows them.
			synchronized (frame.connection) {
				frame.connection.hregs[52].writeValue(550);
				frame.connection.hregs[62].writeValue(2);
				frame.updateData();
			}
			// For voltage, the pending 5.50 is shown before the current 1.20; for parity, the
			// current NO comes first and the pending ODD after.
			assertEquals("5.50  -->  1.20", frame.pnlAnalogOut.tfOut[0].getText());
			assertEquals("NO  <--  ODD", frame.pnlNetParams1.tfNetParity.getText());
		});
	}

	// Стенд-ин контроллера: тот же скрипт, что у пользователя
	void startStub(String... args) throws Exception {
		// Runs stubs/controller with the test classpath in STUB_CP and stderr merged into stdout.
		// Output before the ready line is discarded, and if the stream ends first the test fails.
		// A daemon thread then collects every later line into writes.
		List<String> command = new ArrayList<>(List.of("stubs/controller"));
		command.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().put("STUB_CP", System.getProperty("java.class.path"));
		stub = builder.start();
		BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
		String line;
		while ((line = out.readLine()) != null && !line.startsWith("ready"))
			;
		assertNotNull(line, "стенд-ин не запустился");
		Thread reader = new Thread(() -> {
			try {
				for (String s; (s = out.readLine()) != null; )
					writes.add(s);
			} catch (Exception e) {}
		});
		reader.setDaemon(true);
		reader.start();
	}

	// «Подключить...», в диалоге - порт, адрес и «Калибровка», затем OK
	void openConnectDialog(String port, int address, boolean calibration) throws Exception {
		// Uses invokeLater rather than invokeAndWait: the click opens a modal dialog, which would
		// block the EDT call until the dialog closes, so the test thread waits for the dialog
		// instead.
		SwingUtilities.invokeLater(() -> frame.btnConnect.doClick());
		waitFor(() -> dialog() != null);
		onEdt(() -> {
			CommSettingsPanel settings = find(dialog(), CommSettingsPanel.class);
			settings.cbxPort.getEditor().setItem(port);
			settings.spnAddress.setValue(address);
			settings.chkCalibration.setSelected(calibration);
			// The OK button is found by the look-and-feel's own text, so this works under any
			// locale.
			button(dialog(), UIManager.getString("OptionPane.okButtonText"), 0).doClick();
		});
	}

	void connect(boolean calibration, String... stubArgs) throws Exception {
		startStub(stubArgs);
		openConnectDialog(PORT, 1, calibration);
		// A number in the requests label shows that the frame has handled at least one update from
		// the connection.
		waitFor(() -> frame.connection != null && frame.lblStatusRequests.getText().matches("\\d+"));
	}

	// Текст сообщения об ошибке; окно сообщения закрывается
	String failedConnect(String port, int address) throws Exception {
		openConnectDialog(port, address, false);
		waitFor(() -> errorMessage() != null);
		return onEdt(() -> {
			String message = errorMessage();
			button(dialog(), UIManager.getString("OptionPane.okButtonText"), 0).doClick();
			return message;
		});
	}

	static String errorMessage() {
		JOptionPane pane = dialog() == null ? null : find(dialog(), JOptionPane.class);
		// Only an error-type pane counts, so the connect dialog's plain pane is not mistaken for
		// the message.
		return pane != null && pane.getMessageType() == JOptionPane.ERROR_MESSAGE ? (String)pane.getMessage() : null;
	}

	void enter(JTextField field, String text) throws Exception {
		onEdt(() -> {
			field.setText(text);
			press(field, KeyEvent.VK_ENTER, 0);
		});
	}

	// Нажатие клавиши, как его получают слушатели поля
	static void press(Component c, int key, int modifiers) {
		// Calls keyPressed on each listener directly, bypassing focus and the event queue, so it
		// must run on the EDT; no typed or released event follows.
		KeyEvent event = new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, key, KeyEvent.CHAR_UNDEFINED);
		for (KeyListener listener : c.getKeyListeners())
			listener.keyPressed(event);
	}

	void expectWrites(String... expected) throws Exception {
		// Every expected line must appear, in any order, among all the lines this test's stub has
		// printed so far.
		waitFor(() -> writes.containsAll(Arrays.asList(expected)));
	}

	static JDialog dialog() {
		// Window.getWindows can list disposed windows, hence the isShowing check; the first
		// showing dialog is returned.
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing())
				return (JDialog)w;
		return null;
	}

	static <T> T find(Container container, Class<T> type) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c))
				return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container)c, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	// n-я кнопка с таким текстом
	static AbstractButton button(Container container, String text, int n) {
		List<AbstractButton> found = new ArrayList<>();
		collect(container, text, found);
		// Counts matches in depth-first order; fewer than n+1 matches throws
		// IndexOutOfBoundsException.
		return found.get(n);
	}

	static void collect(Container container, String text, List<AbstractButton> found) {
		for (Component c : container.getComponents()) {
			if (c instanceof AbstractButton && text.equals(((AbstractButton)c).getText()))
				found.add((AbstractButton)c);
			if (c instanceof Container)
				collect((Container)c, text, found);
		}
	}

	static <T> T onEdt(Callable<T> task) throws Exception {
		// The FutureTask keeps the result or exception from the EDT, and get returns it or throws
		// ExecutionException. This must not be called on the EDT, where invokeAndWait throws.
		FutureTask<T> future = new FutureTask<>(task);
		SwingUtilities.invokeAndWait(future);
		return future.get();
	}

	static void onEdt(Runnable task) throws Exception {
		SwingUtilities.invokeAndWait(task);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Evaluates the condition on the EDT every 50 ms and fails after 15 s.
		long end = System.currentTimeMillis() + 15000;
		while (!onEdt(condition)) {
			assertTrue(System.currentTimeMillis() < end, "не дождались");
			Thread.sleep(50);
		}
	}
}
