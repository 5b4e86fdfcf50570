/*
 * A board piece keeps its pixel position in a short array. A byte state array holds its current
 * and home tile, countdowns, animation frame and index, event slot, facing, action and plan delay.
 * It works through the shared GameBoard for lookups, drawing and collision. spawn places it and
 * setAction starts an animation. update advances the frame each tick, runs the behaviour of the
 * current action, and calls plan when a loop ends to pick the next action. updateVisible reports
 * entering and leaving the view back into update as events, and save/load write and read the same
 * fields.
 */
package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Piece {
	public byte kind;
	protected short[] position;
	protected boolean visible;

	protected int[][] frames;
	protected int info;
	protected byte[] state;
	protected GameBoard world;

	protected int[] path;
	byte side;
	protected short[] savedPos;
	protected byte[] savedState;
	int slot;

	/**
	 * Non-positive sizes fall back to 3 position entries and 12 state bytes; state[7] of -1 means
	 * no animation, so draw and isFinished treat the piece as inactive until setAction runs.
	 */
	public Piece(GameBoard board, int nPos, int nState) {
		this.world = board;
		if (nPos <= 0) {
			nPos = 3;
		}
		if (nState <= 0) {
			nState = 12;
		}
		this.position = new short[nPos];
		this.state = new byte[nState];
		this.savedPos = new short[nPos];
		this.savedState = new byte[nState];
		state[7] = -1;
	}

	/**
	 * The break only leaves the inner loop, so a match in players replaces one found in entities;
	 * the result is the first kind 1 piece of another side from the last list holding one.
	 */
	public Piece findEnemy() {
		Piece result = null;
		for (int p = 0; p <= 1; p++) {
			Vector entities = world.entities;
			if (p == 1) {
				entities = world.players;
			}
			for (int i = 0; i < entities.size(); i++) {
				Piece piece = (Piece)entities.elementAt(i);
				if (piece.side != this.side && piece.kind == 1) {
					result = piece;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Returns one of 16 direction ids, with diffY flipped so positive means dest is above; for
	 * example diffX 10, diffY 0 gives 0 and diffX 0, diffY 5 gives 4, while equal positions give
	 * 12.
	 */
	public final int directionTo(Piece dest) {
		byte id = 0;
		int diffX = dest.position[0] - this.position[0];
		int diffY = this.position[1] - dest.position[1];
		if (diffX == 0) {
			if (diffY > 0) {
				id = 4;
			} else {
				id = 12;
			}
		} else {
			// Integer slope times 100; the exact values -200, -50, 0, 50 and 200 map straight to
			// an id, and any other value falls to the interval search.
			int align = (diffY * 100) / diffX;
			switch (align) {
				case -200:
					if (diffY > 0) {
						id = 5;
					} else {
						id = 13;
					}
					break;
				case -50:
					if (diffY > 0) {
						id = 7;
					} else {
						id = 15;
					}
					break;
				case 0:
					if (diffX > 0) {
						id = 0;
					} else {
						id = 8;
					}
					break;
				case 50:
					if (diffX > 0) {
						id = 1;
					} else {
						id = 9;
					}
					break;
				case 200:
					if (diffX > 0) {
						id = 3;
					} else {
						id = 11;
					}
					break;
				default:
					{
						// pick the two neighbouring directions of the slope interval, then the closer one
						byte[] ids = new byte[2];
						int[][] interval = {{-2147483647, -200}, {-200, -100}, {-100, -50}, {-50, 0},
								{0, 50}, {50, 100}, {100, 200}, {200, 2147483647}};
						byte[][] propos = {{12, 13}, {4, 5}, {13, 14}, {5, 6}, {14, 15}, {6, 7},
								{15, 0}, {7, 8}, {0, 1}, {8, 9}, {1, 2}, {9, 10}, {2, 3}, {10, 11},
								{3, 4}, {11, 12}};
						// Interval i picks row i*2 of propos for a target to the right and row
						// i*2+1 for one to the left; for example diffX 3, diffY 2 gives 66,
						// interval 5, row 10, candidates 1 and 2.
						for (int i = 0; i < interval.length; i++) {
							if (align >= interval[i][0] && align < interval[i][1]) {
								if (diffX > 0) {
									ids = propos[i * 2];
								} else {
									ids = propos[i * 2 + 1];
								}
								break;
							}
						}
						// Each candidate's heading step is scored against the slope, scaled by
						// 1000 to keep precision in integer division; the smaller score picks
						// ids[0], and a tie picks ids[1].
						int error0 = (diffY * world.headingSteps[ids[0]][0] * 1000)
								/ ((diffY * world.headingSteps[ids[0]][0]) - (diffX * world.headingSteps[ids[0]][1]));
						int error1 = (diffY * world.headingSteps[ids[1]][0] * 1000)
								/ ((diffY * world.headingSteps[ids[1]][0]) - (diffX * world.headingSteps[ids[1]][1]));
						int ix = 0;
						if (error0 < error1) {
							ix = 0;
						} else {
							ix = 1;
						}
						id = ids[ix];
					}
					break;
			}
		}
		return id;
	}

	/**
	 * Fills src with the four directions 0 to 3 (0 for y growing, 2 shrinking, 1 for x growing, 3
	 * shrinking). The order is dominant axis toward the target, then the other axis toward and
	 * away, then dominant away. For example xd 5, yd -2 gives {1,2,0,3}.
	 */
	final void fillDirections(byte[] src, int tx, int ty) {
		// The offset to the target is stretched tenfold before the tile lookup, so even a small
		// offset lands in a different tile from state[0..1].
		int xx = this.position[0] + (tx - this.position[0]) * 10;
		int yy = this.position[1] + (ty - this.position[1]) * 10;
		short[] xy = world.pixelToTile(xx, yy, null, true);
		int xd = xy[0] - this.state[0];
		int yd = xy[1] - this.state[1];
		// Equal magnitudes take the horizontal branch.
		if (Math.abs(yd) > Math.abs(xd)) {
			if (yd > 0) {
				src[0] = 0;
				src[3] = 2;
			} else {
				src[0] = 2;
				src[3] = 0;
			}
			if (xd > 0) {
				src[1] = 1;
				src[2] = 3;
			} else {
				src[1] = 3;
				src[2] = 1;
			}
		} else {
			if (xd > 0) {
				src[0] = 1;
				src[3] = 3;
			} else {
				src[0] = 3;
				src[3] = 1;
			}
			if (yd > 0) {
				src[1] = 0;
				src[2] = 2;
			} else {
				src[1] = 2;
				src[2] = 0;
			}
		}
	}

	/**
	 * The frame index is clamped because update can run state[6] up to the path length, past the
	 * end of the current animation.
	 */
	void draw(Graphics g, short[] rect) {
		if (state[7] < 0) {
			return;
		}
		int xx = this.position[0] + world.camera[6];
		int yy = this.position[1] + world.camera[7];
		world.canvas.drawFrame(g, frames[state[7]], xx, yy,
				Math.min(state[6], frames[state[7]].length - 1), -1, rect);
	}

	/**
	 * Places a sprite on the screen edge nearest this piece, measured from the screen centre. The
	 * dominant axis picks the edge (0 bottom, 1 right, 2 top, 3 left), and the other coordinate
	 * comes from the cursor plus the offset ratio scaled to half the screen.
	 */
	public final void drawArrow(Graphics g) {
		int direc = 0;
		int xd = this.position[0]
				- ((-world.camera[6]) + ((GameCanvas.screenWidth >> 1) - 1));
		int yd = this.position[1]
				- ((-world.camera[7]) + ((GameCanvas.screenHeight >> 1) - 1));
		int dx = -world.camera[6];
		int dy = -world.camera[7];
		if (Math.abs(xd) > Math.abs(yd)) {
			if (xd < 0) {
				dy = world.cursorY + (((-yd) * GameCanvas.screenWidth) / 2) / xd;
				direc = 3;
			} else {
				dy = world.cursorY + ((yd * GameCanvas.screenWidth) / 2) / xd;
				dx += GameCanvas.screenWidth;
				direc = 1;
			}
		} else {
			if (yd < 0) {
				dx = world.cursorX + (((-xd) * GameCanvas.screenHeight) / 2) / yd;
				direc = 2;
			} else {
				dx = world.cursorX + ((xd * GameCanvas.screenHeight) / 2) / yd;
				dy += GameCanvas.screenHeight;
				direc = 0;
			}
		}
		int arrowKind = 0;
		if (world.hero.side == this.side) {
			arrowKind = 0;
		} else {
			arrowKind = 1;
		}
		// Pieces on the hero's side use sprites 0 to 3, others 4 to 7.
		int firstArrow = (4 * arrowKind);
		world.canvas.drawVectorSprite(g, world.canvas.sprites, dx + world.camera[6], dy
				+ world.camera[7], 3, direc + firstArrow);
	}

	/**
	 * Half extents come from info bits 16-23 and 24-31, or from halved layout sizes plus 2 for
	 * frameless pieces; a finished animated piece is never in range.
	 */
	boolean inRange(short[] box, int col, int row) {
		int xd = info >> 16 & 255;
		int yd = info >> 24 & 255;
		if (frames == null) {
			xd = 2 + (world.layout[10] >> 1);
			yd = 2 + (world.layout[11] >> 1);
		} else if (isFinished(false)) {
			return false;
		}
		short[] xy = world.pixelToTile(position[0], position[1], null, false);
		short[] sa = { (short)(xy[0] - xd), (short)(xy[1] - yd),
			(short)(xy[0] + xd), (short)(xy[1] + yd) };
		return GameCanvas.intersects(box, sa);
	}

	boolean takeDamage(int damage) {
		return false;
	}

	/**
	 * Finished means no animation, the dying action 5, or, when isHurt is set, a job value (info
	 * bits 4-9) of 6 or more.
	 */
	final boolean isFinished(boolean isHurt) {
		if (state[7] < 0) {
			return true;
		}
		if (state[10] == 5) {
			return true;
		}
		if (isHurt) {
			int frame = info >> 4 & 63;
			if (frame >= 6) {
				return true;
			}
		}
		return false;
	}

	public boolean isDestroyed() {
		return false;
	}

	void load(DataInputStream dis) throws Exception {
		position = (short[])GameCanvas.readArray(dis, 0, 2);
		dis.read(state);
		side = dis.readByte();
	}

	/**
	 * Trigger 0 idles facing the same way. An unseen piece idles and resets the delay in state[11]
	 * to 2, and a positive delay just counts down.
	 */
	void plan(int trigger) {
		if (frames == null) {
			return;
		}
		switch (trigger) {
			case 0:
				setAction(state[9], 0);
				return;
			default:
				if (!this.visible) {
					setAction(state[9], 0);
					state[11] = 2;
				} else if (state[11] <= 0) {
					// try to step towards the hero, first free direction wins
					byte[] ds = { 0, 0, 0, 0 };
					this.fillDirections(ds, world.hero.position[0], world.hero.position[1]);
					// The step length comes from info bits 10-15; the first direction that is
					// free, or blocked only by the hero or an inactive piece, starts action 1, and
					// if all four are blocked nothing changes.
					int shotSize = info >> 10 & 63;
					for (int i = 0; i < ds.length; i++) {
						short[] xy = world.offsetPosition(position[0], position[1], shotSize, ds[i]);
						short x = xy[0], y = xy[1];
						Piece pc = world.findSpriteNear(x, y, info >> 16 & 255, info >> 24 & 255, this, true);
						if (pc == null || pc == world.hero || pc.state[7] < 0) {
							setAction(ds[i], 1);
							return;
						}
					}
				} else {
					state[11]--;
				}
				return;
		}
	}

	/**
	 * The hero is never counted; other pieces count toward the wave when on side 1, or in a
	 * session where the local player id is 1 and the side matches (phase + 1) % 2.
	 */
	void destroy() {
		if (this != world.hero) {
			if (side == 1
					|| (world.hasSession()
					&& world.canvas.menu.playerId == 1
					&& this.side == (world.phase + 1) % 2)) {
				world.countWave(this.kind);
			}
		}
		state[7] = -1;
		world.entities.removeElement(this);
	}

	final int[] lastFrame() {
		if (frames == null) {
			return null;
		}
		return frames[frames.length - 1];
	}

	/**
	 * A non-negative event goes to runEvents with the table of the piece's event slot, or the
	 * shared empty table, and returns its result. Animated pieces with job 0 ignore events. A
	 * negative event is a tick.
	 */
	boolean update(int event, int key) {
		int job = info >> 4 & 63;
		if (event >= 0) {
			if (job <= 0 && frames != null) {
				return false;
			}
			if (state[8] > 0) {
				return world.runEvents(world.eventTable[state[8]], event, world.accessFlag(-1, state[8], 0, false),
						world.accessFlag(-1, 0, 0, false), world.messages[state[8]], this);
			}
			return world.runEvents(emptyInts, event, 1, world.accessFlag(-1, 0, 0, false), world.messages[0], this);
		}
		byte trigger = 0;
		if (state[7] >= 0 && frames != null) {
			// The low 4 bits of info set the frame rate: below 2 advances every tick, otherwise
			// every speed-th counter value; wrapping to frame 0 sets trigger so the action can
			// react to a finished loop.
			int speed = info & 15;
			if (speed < 2 || world.counters[0] % speed == 0) {
				int maxLen = frames[state[7]].length;
				if (path != null && maxLen < path.length) {
					maxLen = path.length;
				}
				if (state[6] + 1 < maxLen) {
					state[6]++;
				} else {
					state[6] = 0;
					trigger = 1;
				}
				world.dirtyFlags |= 1;
			}
		}
		// state[10] is the action set by setAction.
		switch (state[10]) {
			case 0:
				if (state[4] > 0) {
					state[4]--;
				}
				if (trigger == 0) {
					break;
				}
				// A countdown still running at the end of a loop switches to action 4, which
				// counts state[4] down and then returns to idle.
				if (state[4] > 0) {
					setAction(state[9], 4);
					break;
				}
				if (job > 0) {
					plan(job);
				}
				break;
			case 1:
				if (frames != null) {
					int shotSize = info >> 10 & 63;
					short[] xy = world.offsetPosition(position[0], position[1], shotSize, state[9]);
					short x = xy[0], y = xy[1];
					// A blocker with job 0 either aborts the tick with true (frameless blocker) or
					// is sent event 4; with another job the piece turns toward the hero in action
					// 3. A frameless blocker never stops the move.
					Piece pc = world.findSpriteNear(x, y, info >> 16 & 255, info >> 24 & 255, this, true);
					if (pc != null && pc != this) {
						if (job == 0) {
							if (pc.frames == null) {
								return true;
							}
							if (pc.update(4, 0)) {
								return true;
							}
						} else {
							byte[] ds = { 0, 0, 0, 0 };
							this.fillDirections(ds, world.hero.position[0], world.hero.position[1]);
							this.setAction(ds[0], 3);
						}
						if (pc.frames == null) {
							pc = null;
						}
					}
					if (pc == null) {
						position[0] = x;
						position[1] = y;
						// The tile copy in state[0..1] is refreshed after each move so
						// fillDirections and updateVisible see the new tile.
						short[] pxy = world.pixelToTile(position[0], position[1], null, true);
						state[0] = (byte)pxy[0];
						state[1] = (byte)pxy[1];
						world.dirtyFlags |= 2;
					}
				}
				if (trigger != 0 && job != 0) {
					plan(job);
				}
				break;
			case 2:
				if (trigger != 0) {
					plan(job);
				}
				break;
			case 3:
				if (trigger != 0) {
					plan(job);
				}
				break;
			case 4:
				if (state[4] > 0) {
					state[4]--;
					break;
				}
				setAction(state[9], 0);
				break;
			case 5:
				if (trigger != 0) {
					destroy();
				}
				break;
			case 6:
				if (trigger != 0) {
					plan(job);
				}
				break;
			default:
				break;
		}
		// Subclasses only get onTurn during actions 0 to 2.
		if (state[10] < 3) {
			onTurn(key);
		}
		// position[2] is a timer; when it runs out, event 8 is fired and its result returned.
		if (position[2] > 0) {
			position[2]--;
			if (position[2] <= 0) {
				return update(8, 0);
			}
		}
		return false;
	}

	void onTurn(int key) {
	}

	/**
	 * A negative slot writes only the slot; load here reads no slot or kind, so the caller must
	 * consume them first.
	 */
	void save(DataOutputStream dos) throws Exception {
		dos.writeInt(slot);
		if (slot < 0) {
			return;
		}
		dos.writeByte(kind);
		GameCanvas.writeArray(dos, position, 2);
		dos.write(state);
		dos.writeByte(side);
	}

	final void saveState() {
		System.arraycopy(state, 0, savedState, 0, state.length);
		System.arraycopy(position, 0, savedPos, 0, position.length);
	}

	/**
	 * A facing above 3 is replaced by a random one from 0 to 3; the facing also picks the
	 * animation, and a frameless piece stays at -1.
	 */
	void setAction(int dir, int id) {
		if (dir > 3) {
			dir = world.randomInt(4);
		}
		state[9] = (byte)dir;
		state[10] = (byte)id;
		this.path = null;
		if (frames == null) {
			state[7] = -1;
		} else {
			state[6] = 0;
			state[7] = (byte)dir;
		}
	}

	/**
	 * The spawn tile is stored as both current (state[0..1]) and home (state[2..3]) tile; the
	 * piece stays inactive until setAction, and info, frames and side are only set when frames is
	 * non-null.
	 */
	void spawn(int col, int row, int[][] frames, int info, int eventSlot, short spriteType) {
		this.slot = spriteType;
		state[0] = state[2] = (byte)col;
		state[1] = state[3] = (byte)row;
		this.visible = false;
		this.path = null;
		world.tileToPixel(state[2], state[3], this.position);
		state[8] = (byte)eventSlot;
		state[7] = -1;
		if (frames != null) {
			this.info = info;
			this.frames = frames;
			side = (byte) (info >> 10 & 63);
			state[11] = 2;
		}
		this.position[2] = 0;
	}

	/**
	 * Shared event table for pieces whose event slot is 0.
	 */
	static int[] emptyInts = new int[0];

	/**
	 * A frameless piece is visible while its tile lies within the camera's tile range widened by
	 * one. An animated piece is visible when its sprite bounds meet visibleRect. A change fires
	 * event 5 on appearing or 12 on leaving for active pieces.
	 */
	boolean updateVisible(short[] visibleRect) {
		boolean nowVisible = state[7] >= 0 || frames == null;
		if (nowVisible) {
			if (frames == null) {
				nowVisible = state[0] >= (world.camera[2] - 1)
						&& state[0] < (world.camera[4] + 1)
						&& state[1] >= (world.camera[3] - 1)
						&& state[1] < (world.camera[5] + 1);
			} else {
				short[] sa = { 0, 0, 0, 0 };
				int xx = this.position[0] + world.camera[6];
				int yy = this.position[1] + world.camera[7];
				int[] frame = null;
				try {
					frame = frames[state[7]];
				} catch (Exception e) {
					e.printStackTrace();
				}
				int frameIndex = Math.min(state[6], frame.length - 1);
				world.canvas.getSpriteBounds(xx, yy, frame[frameIndex], sa, -1);
				nowVisible = GameCanvas.intersects(visibleRect, sa);
			}
		}
		if (this.visible != nowVisible) {
			if (state[7] >= 0) {
				if (nowVisible) {
					this.update(5, 0);
				} else {
					this.update(12, 0);
				}
			}
			world.dirtyFlags |= 4;
			this.visible = nowVisible;
		}
		return nowVisible;
	}
}
