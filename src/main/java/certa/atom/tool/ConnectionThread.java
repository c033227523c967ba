/*
 * Polls one Modbus RTU slave on a thread the constructor starts, keeping results in Register
 * arrays indexed by Modbus address. Each cycle sends pending holding-register and coil writes,
 * reads all four tables, decodes the state block after a good input-register read, posts updates
 * to MainFrame on the EDT and then pauses 100 ms. The loop ends on stop(), when the port fails to
 * open, or when a holding-register read fails before the first good input-register read. The port
 * is then closed and the frame is told why.
 */
package certa.atom.tool;

import javax.swing.SwingUtilities;

import com.ghgande.j2mod.modbus.facade.ModbusSerialMaster;
import com.ghgande.j2mod.modbus.procimg.InputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.util.BitVector;

/**
 * Обмен с контроллером по Modbus RTU в своём потоке. Регистры и поля меняются только под
 * монитором этого объекта, обмен с портом идёт вне его.
 */
public class ConnectionThread implements Runnable {
	Register[] hregs = createRegs(75);		// Holding registers
	Register[] iregs = createRegs(54);		// Input registers, 32..53 - состояние контроллера
	Register[] coils = createRegs(7);		// DO1..DO5, FDO1, FDO2
	Register[] dinputs = createRegs(12);	// DI1..DI12
	
	String model = "", version = "", progName = "";
	boolean modeInit, modeNoProgram, modeCalibration, modeProgramming;
	int stack, actualAiCount, actualAoCount, actualDiCount;
	int requestsCount, errorsCount;
	
	private final MainFrame frame;
	private final CommSettingsPanel settings;
	private final ModbusSerialMaster master;
	private final int address;
	/**
	 * Volatile so that stop(), called from another thread, is seen by the loop, which checks it
	 * once per cycle.
	 */
	private volatile boolean running = true;
	
	private interface Request {
		int[] send() throws Exception;
	}
	
	public ConnectionThread(MainFrame frame, CommSettingsPanel settings) {
		this.frame = frame;
		this.settings = settings;
		address = settings.getAddress();
		// 2 с хватает на ответ с 75 регистрами и на 1200 бод
		master = new ModbusSerialMaster(settings.getParameters(), 2000);
		new Thread(this, "Modbus").start();
	}
	
	private static Register[] createRegs(int count) {
		Register[] regs = new Register[count];
		for (int i = 0; i < count; i++)
			regs[i] = new Register();
		return regs;
	}
	
	/**
	 * Only clears the flag. The current cycle and its timeouts finish first, and the frame hears
	 * of the end through disconnected.
	 */
	public void stop() {
		running = false;
	}
	
	@Override
	public void run() {
		String error = null;
		boolean connected = false;
		try {
			master.connect();
			master.setRetries(0);	// Без повторов; задаётся после connect, создающего транзакцию
		} catch (Exception e) {
			error = "Не удалось открыть порт " + settings.getPort();
		}
		while (error == null && running) {
			write(hregs, false);
			write(coils, true);
			// Once connected, failed reads only mark registers as not good and polling goes on.
			if (!read(hregs, () -> values(master.readMultipleRegisters(address, 0, hregs.length))) && !connected) {
				error = "Контроллер не отвечает. Проверьте порт, скорость и адрес";
				break;
			}
			if (read(iregs, () -> values(master.readInputRegisters(address, 0, iregs.length)))) {
				readState();
				// readState runs first, so the fields are filled when the frame handles connected,
				// which is posted only once.
				if (!connected)
					SwingUtilities.invokeLater(frame::connected);
				connected = true;
			}
			read(coils, () -> bits(master.readCoils(address, 0, coils.length), coils.length));
			read(dinputs, () -> bits(master.readInputDiscretes(address, 0, dinputs.length), dinputs.length));
			// Posted every cycle once connected, even after failed reads, so the frame can show
			// registers that went bad.
			if (connected)
				SwingUtilities.invokeLater(frame::updateData);
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {}
		}
		master.disconnect();
		synchronized (this) {
			// Wakes any thread waiting on this object, after the port is closed.
			notifyAll();
		}
		// error is still null after a stop() with no failure.
		final String message = error;
		SwingUtilities.invokeLater(() -> frame.disconnected(message));
	}
	
	// Отправка ожидающих записи значений: регистры - функцией 6, катушки - функцией 5
	private void write(Register[] regs, boolean coil) {
		for (int i = 0; i < regs.length; i++) {
			int value;
			synchronized (this) {
				if (!regs[i].needWrite)
					continue;
				// The value is copied under the monitor and sent outside it, so the UI is not held
				// up during the exchange.
				value = regs[i].valueToWrite;
			}
			boolean ok = true;
			try {
				if (coil)
					master.writeCoil(address, i, value != 0);
				else
					master.writeSingleRegister(address, i, new SimpleRegister(value));
			} catch (Exception e) {
				ok = false;
			}
			synchronized (this) {
				count(ok);
				// Значение, заданное во время записи, уйдёт в следующем цикле
				if (regs[i].valueToWrite == value)
					regs[i].needWrite = false;
			}
		}
	}
	
	// Чтение блока; при ошибке его регистры недостоверны
	private boolean read(Register[] regs, Request request) {
		int[] values = null;
		try {
			values = request.send();
		} catch (Exception e) {}
		synchronized (this) {
			count(values != null);
			// On failure each register keeps its last value and is only marked not good.
			for (int i = 0; i < regs.length; i++)
				regs[i].setRead(values != null ? values[i] : regs[i].getValue(), values != null);
		}
		return values != null;
	}
	
	private void count(boolean ok) {
		requestsCount++;
		if (!ok)
			errorsCount++;
	}
	
	private static int[] values(InputRegister[] regs) {
		int[] values = new int[regs.length];
		for (int i = 0; i < regs.length; i++)
			values[i] = regs[i].getValue();
		return values;
	}
	
	private static int[] bits(BitVector bits, int count) {
		int[] values = new int[count];
		// Only the first count bits are used, since a reply packs bits into whole bytes; seven
		// coils arrive in one byte.
		for (int i = 0; i < count; i++)
			values[i] = bits.getBit(i) ? 1 : 0;
		return values;
	}
	
	// Блок состояния: input registers 32..53
	private synchronized void readState() {
		int mode = iregs[32].getValue();
		// Mode bits are 1 init, 2 no program, 4 calibration and 8 programming; for example, 5 sets
		// init and calibration.
		modeInit = (mode & 1) != 0;
		modeNoProgram = (mode & 2) != 0;
		modeCalibration = (mode & 4) != 0;
		modeProgramming = (mode & 8) != 0;
		stack = iregs[33].getValue();
		// The high byte is the major number and the low byte the minor, so 0x0102 gives "1.2".
		version = (iregs[34].getValue() >> 8) + "." + (iregs[34].getValue() & 0xFF);
		actualAiCount = iregs[35].getValue();
		actualAoCount = iregs[36].getValue();
		actualDiCount = iregs[37].getValue();
		model = text(38);
		progName = text(46);
	}
	
	// ASCII в 8 регистрах, по два символа, старший байт первым, дополнено нулями
	private String text(int start) {
		StringBuilder str = new StringBuilder();
		// Reads at most 16 characters. Zero bytes are dropped wherever they are, so 0x4100 gives
		// "A".
		for (int i = start; i < start + 8; i++)
			for (int c : new int[] { iregs[i].getValue() >> 8, iregs[i].getValue() & 0xFF })
				if (c != 0)
					str.append((char)c);
		return str.toString();
	}
}
