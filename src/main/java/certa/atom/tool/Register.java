package certa.atom.tool;

// Одно значение Modbus: последнее прочитанное и ожидающее записи
public class Register {
	public boolean needWrite;
	public int valueToWrite;
	
	private int value;
	private boolean good;
	
	public boolean isGood() {
		return good;
	}
	
	public int getValue() {
		return value;
	}
	
	// Результат чтения; good = false - чтение не удалось
	void setRead(int value, boolean good) {
		this.value = value;
		this.good = good;
	}
	
	public void writeValue(int value) {
		valueToWrite = value;
		needWrite = true;
	}
	
	public boolean isWriting() {
		return needWrite;
	}
	
	public int writingValue() {
		return valueToWrite;
	}
}
