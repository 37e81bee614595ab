/*
 * Serializes Bluetooth GATT operations (characteristic reads, characteristic writes and descriptor
 * writes) so that only one is outstanding at a time. A subclass supplies the onCommand methods,
 * which start an operation and return whether it started. The subclass also calls the
 * onCharacteristicRead/Write and onDescriptorWrite callbacks with the GATT status when an
 * operation completes. While delayed is set, new requests wait in a FIFO queue; a status-zero
 * callback clears the flag and starts the next queued packet. reset empties the queue and clears
 * the flag.
 */
package eu.quamedex.emusevgui.core.communication.bluetoothLE;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Bluetooth commands queue
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
abstract class BluetoothQueuedCommands {

  private final Queue<Packet> buffer = new ConcurrentLinkedQueue<Packet>();
  /**
   * True while a started operation is still waiting for its completion callback.
   */
  private boolean delayed = false;

  public abstract boolean onCommandReadCharacteristic(BluetoothGattCharacteristic characteristic);
  public abstract boolean onCommandWriteCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data);
  public abstract boolean onCommandWriteDescriptor(BluetoothGattDescriptor descriptor, byte[] data);
  public abstract void onStatusError(int status);

  /**
   * performs next command from queue 's buffer; one that fails to start is passed over for the next
   */
  private void performOperation() {
    // A packet whose start fails is dropped, and the next one is tried at once. This repeats until
    // one starts or the queue is empty, and delayed ends true only if an operation started.
    Packet next = buffer.poll();
    if (next == null) {
      return;
    }
    boolean stop = false;
    switch (next.type) {
      case READ:
        stop = onCommandReadCharacteristic(next.characteristic);
        break;
      case WRITE:
        stop = onCommandWriteCharacteristic(next.characteristic, next.data);
        break;
      case DESCRIPTOR:
        stop = onCommandWriteDescriptor(next.descriptor, next.data);
        break;
    }
    delayed = stop;
    if (!stop) {
      performOperation();
    }
  }

  synchronized void readCharacteristic(BluetoothGattCharacteristic characteristic) {
    // если еще предыдущее не было совершено, добавляем в очередь
    if (delayed) {
      buffer.add(new Packet(characteristic));
    } else if (buffer.size() == 0) {
      // иначе если в буфере пусто, выполняем сразу
      delayed = true;
      // A false return means nothing started, so the flag is cleared and the next request can run
      // directly.
      if (!onCommandReadCharacteristic(characteristic)) {
        delayed = false;
      }
    } else {
      // если в буфере есть пакеты, добавляем туда, выполняем следующий из
      // буфера
      buffer.add(new Packet(characteristic));
      // The new packet is queued behind the older ones, and the oldest is started first, which
      // keeps FIFO order.
      performOperation();
    }
  }

  synchronized void writeCharacteristic(BluetoothGattCharacteristic characteristic,
                           byte[] bytes) {
    if (delayed) {
      buffer.add(new Packet(characteristic, bytes));
    } else if (buffer.size() == 0) {
      delayed = true;
      if (!onCommandWriteCharacteristic(characteristic, bytes)) {
        delayed = false;
      }
    } else {
      buffer.add(new Packet(characteristic, bytes));
      performOperation();
    }
  }

  synchronized void writeDescriptor(BluetoothGattDescriptor descriptor, byte[] bytes) {
    if (delayed) {
      buffer.add(new Packet(descriptor, bytes));
    } else if (buffer.size() == 0) {
      delayed = true;
      if (!onCommandWriteDescriptor(descriptor, bytes)) {
        delayed = false;
      }
    } else {
      buffer.add(new Packet(descriptor, bytes));
      performOperation();
    }
  }

  synchronized void onCharacteristicRead(int status) {
    // A status above zero goes to onStatusError and leaves delayed set, so later requests only
    // queue until reset or a status-zero callback. A status of zero clears the flag and starts the
    // next packet.
    if (status > 0) {
      onStatusError(status);
    } else {
      delayed = false;
      performOperation();
    }
  }

  synchronized void onCharacteristicWrite(int status) {
    if (status > 0) {
      onStatusError(status);

    } else {
      delayed = false;
      performOperation();
    }
  }

  synchronized void onDescriptorWrite(int status) {
    if (status > 0) {
      onStatusError(status);
    } else {
      delayed = false;
      performOperation();
    }
  }

  /**
   * Drops every queued request and clears the in-flight flag, so the next request runs
   * immediately.
   */
  synchronized void reset() {
    buffer.clear();
    delayed = false;
  }

  /**
   * One queued request; only the fields that its type uses are set.
   */
  private static class Packet {
    // type of the packet
    Type type;
    BluetoothGattCharacteristic characteristic;
    BluetoothGattDescriptor descriptor;
    byte[] data;

    // READ packet
    Packet(BluetoothGattCharacteristic characteristic) {
      type = Type.READ;
      this.characteristic = characteristic;
    }

    // WRITE packet
    Packet(BluetoothGattCharacteristic characteristic, byte[] data) {
      this.data = data;
      type = Type.WRITE;
      this.characteristic = characteristic;
    }

    Packet(BluetoothGattDescriptor descriptor, byte[] data) {
      this.data = data;
      type = Type.DESCRIPTOR;
      this.descriptor = descriptor;
    }

  }

  private enum Type {
    WRITE, READ, DESCRIPTOR
  }

}
