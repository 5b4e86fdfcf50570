/*
 * Turns key codes into player actions, with a key-repeat state machine. setInput records a new
 * key, and nextKey returns the code to act on, giving -1000 while the first-press delay of 4 calls
 * runs. releaseKey marks the key released so the next nextKey clears it and starts a cooldown of
 * 16. save and load add index, name and rank after the inherited fields.
 */
package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Player2 extends Cat {
	private GameCanvas view;

	private int key = 0;
	private byte keyTimer = 0;
	private byte cooldown = 0;
	private int released = 0;

	byte index;
	byte rank;
	String name = "player1";

	public Player2(GameBoard board, int number) {
		super(board, 0);
		this.view = board.canvas;
		index = (byte)number;
		range = 3;
	}

	final void onTurn(int keyCode) {
		if (keyCode == 0) {// 不是用户输入
			if (state[10] != 0 && state[10] <= 2 && state[4] == 0 && state[5] != 4 && state[5] != 5 && state[5] != 3) {
				idle();
			}
			speed = 1;
			return;
		}
		// The -1000 repeat-delay code reaches the switch but matches no case.
		if (keyCode != -1) {
			speed = 1;
		}
		if (!moving && state[10] != 4) {
			if (state[5] > 2) {
				return;
			}
			switch (keyCode) {
			case -5:
			case 53:
				fire();
				break;
			case -4:
			case 54:
				step(1);
				break;
			case -3:
			case 52:
				step(2);
				break;
			case -2:
			case 56:
				loop();
				break;
			case -1:
			case 50:
				boost();
				break;
			case 49:
				strafe();
				view.resetKeys();
				break;
			case 55:
				throwBomb();
				break;
			case 57:
				world.pendingReward = true;
				break;
			default:
				break;
			}
			world.dirtyFlags |= 1;
		}
	}

	protected final int nextKey() {
		int keyCode = 0;
		if (cooldown > 0) {
			cooldown--;
		}
		if (keyTimer > 0) {
			--keyTimer;
			keyCode = -1000;
		} else if (key != 0) {
			keyCode = key;
			if (keyTimer < 0) {
				keyTimer = 4;
			}
		}
		if (released != 0) {
			released = 0;
			key = 0;
			keyTimer = 0;
			cooldown = 16;
		}
		return keyCode;
	}

	protected final void setInput(int keyCode) {
		if (key != keyCode) {
			// A delay of -1 arms the first-press pause in nextKey; switching keys while one is
			// held, or during cooldown, gives 0 and repeats at once.
			keyTimer = (this.key == 0 && cooldown <= 0) ? (byte)-1 : (byte)0;
			key = keyCode;
			released = 0;
		}
	}

	protected final void releaseKey() {
		if (key != 0) {
			released = -1;
			if (cooldown <= 0) {
				cooldown = 8;
			}
		}
	}

	final void load(DataInputStream stream) throws Exception {
		// Skips the slot int and kind byte that the inherited save writes first.
		stream.readInt();
		stream.readByte();
		super.load(stream);
		index = stream.readByte();
		name = stream.readUTF();
		rank = stream.readByte();
	}

	final void save(DataOutputStream stream) throws Exception {
		super.save(stream);
		stream.writeByte(index);
		stream.writeUTF(name);
		stream.writeByte(rank);
	}
}
