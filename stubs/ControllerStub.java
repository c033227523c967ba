// Стенд-ин контроллера (настоящего устройства здесь нет): Modbus RTU slave на j2mod.
// Держит карту регистров контроллера, отвечает на чтение тем, что хранит, сохраняет записанное
// и печатает каждую запись: таблица, адрес, значение. Запускается скриптом stubs/controller.
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalIn;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalOut;
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import com.ghgande.j2mod.modbus.util.SerialParameters;

public class ControllerStub {
	static int[] hr = new int[75], ir = new int[54], coil = new int[7], di = new int[12];
	static boolean open;	// Записи печатаются, когда slave уже открыт

	public static void main(String[] args) throws Exception {
		SerialParameters params = new SerialParameters();	// 9600 8N1, RTU
		int address = 1;
		String model = "STUB", prog = "STUB";
		ir[34] = 1 << 8;	// Прошивка 1.0
		ir[35] = 8;			// Ан. входов
		ir[36] = 4;			// Ан. выходов
		ir[37] = 12;		// Дискр. входов
		for (int i = 0; i + 1 < args.length; i += 2) {
			String v = args[i + 1];
			switch (args[i]) {
			case "--port": params.setPortName(v); break;
			case "--speed": params.setBaudRate(v); break;
			case "--parity": params.setParity(v); break;		// none, even, odd
			case "--stop": params.setStopbits(v); break;
			case "--address": address = Integer.parseInt(v); break;
			case "--model": model = v; break;
			case "--prog": prog = v; break;
			case "--version":
				String[] parts = v.split("\\.");
				ir[34] = Integer.parseInt(parts[0]) << 8 | Integer.parseInt(parts[1]);
				break;
			case "--modes": ir[32] = Integer.parseInt(v); break;
			case "--stack": ir[33] = Integer.parseInt(v); break;
			case "--ai": ir[35] = Integer.parseInt(v); break;
			case "--ao": ir[36] = Integer.parseInt(v); break;
			case "--dicount": ir[37] = Integer.parseInt(v); break;
			case "--hr": set(hr, v); break;
			case "--ir": set(ir, v); break;
			case "--coil": set(coil, v); break;
			case "--di": set(di, v); break;
			default: throw new IllegalArgumentException("Неизвестный параметр " + args[i]);
			}
		}
		text(38, model);
		text(46, prog);

		SimpleProcessImage image = new SimpleProcessImage(address);
		for (int i = 0; i < hr.length; i++) {
			final int n = i;
			image.addRegister(new SimpleRegister(hr[i]) {
				@Override
				public synchronized void setValue(byte[] bytes) {
					super.setValue(bytes);
					written("hr", n, getValue());
				}
			});
		}
		for (int value : ir)
			image.addInputRegister(new SimpleInputRegister(value));
		for (int i = 0; i < coil.length; i++) {
			final int n = i;
			image.addDigitalOut(new SimpleDigitalOut(coil[i] != 0) {
				@Override
				public void set(boolean b) {
					super.set(b);
					written("coil", n, b ? 1 : 0);
				}
			});
		}
		for (int value : di)
			image.addDigitalIn(new SimpleDigitalIn(value != 0));

		ModbusSlave slave = ModbusSlaveFactory.createSerialSlave(params);
		slave.addProcessImage(address, image);
		slave.open();
		open = true;
		System.out.println("ready " + params.getPortName());
	}

	static void written(String table, int n, int value) {
		if (open)
			System.out.println(table + " " + n + " = " + value);
	}

	// "адрес=значение"
	static void set(int[] table, String v) {
		String[] parts = v.split("=");
		table[Integer.parseInt(parts[0])] = Integer.parseInt(parts[1]);
	}

	// ASCII по два символа в регистре, старший байт первым, дополнено нулями
	static void text(int start, String s) {
		for (int i = 0; i < Math.min(16, s.length()); i++)
			ir[start + i / 2] |= (s.charAt(i) & 0xFF) << (i % 2 == 0 ? 8 : 0);
	}
}
