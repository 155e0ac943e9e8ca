/*
 * Keeps a table of up to 200 map cells, each with a kind, a position (row times map width plus
 * column) and a tick value, and runs a brush simulation over them. advance() is the per-turn step:
 * idle cells seed harvested ones, and shrub and tumbleweed groups spread spreaders into free
 * neighbours. update() is the per-frame step: it times the animated kinds, settles finished
 * spreaders and lets debris and candles convert adjacent entries. paint() draws the animated kinds
 * inside the camera view.
 */
import javax.microedition.lcdui.Graphics;

public final class TileMap {

	private int entryCount;
	private int[] kinds = new int[MAX_ENTRIES];
	private int[] positions = new int[MAX_ENTRIES];
	/**
	 * Holds animation time for kinds below 4 (those with a renderer) and the group id for shrubs
	 * and tumbleweeds, so its meaning depends on the kind at the same index.
	 */
	private int[] ticks = new int[MAX_ENTRIES];
	private int[] groupSizes = new int[MAX_GROUPS];
	private int groupCount;
	/**
	 * Scratch space for each advance() call, reset to -1 at its start; a value below -1 is minus
	 * the position of the group's first member met this turn, and 1 or more means the group has
	 * already spread this turn.
	 */
	private int[] groupBudgets = new int[MAX_GROUPS];
	private boolean[] groupDone = new boolean[MAX_GROUPS];
	private int turnCounter;

	private static final int[] imageIds = {
		131246, 131247, 131248, 131249
	};

	private static final int MAX_ENTRIES  = 200;
	private static final int MAX_GROUPS  = 20;
	private static final int CELL_SIZE = 28;
	private static final int KIND_SHRUB  = 10;
	private static final int KIND_TUMBLEWEED  = 11;
	private static final int KIND_CANDLE  = 12;
	private static final int KIND_IDLE     = 0;
	private static final int KIND_HARVESTED    = 1;

	private static final int KIND_SPREADER = 2;
	private static final int KIND_DEBRIS = 3;

	private Animation[] renderers = new Animation[imageIds.length];
	private static TileMap instance = null;

	protected TileMap() {
		for (int i = imageIds.length - 1; i >= 0; --i) {
			renderers[i] = AnimationCache.getAnimation(imageIds[i]);
			renderers[i].setSequence(0, 1, false);
		}
		reset();
	}

	public static TileMap getInstance() {
		if (instance == null) {
			instance = new TileMap();
		}
		return instance;
	}

	public final void reset() {
		entryCount = 0;
		groupCount = 0;
		turnCounter = 0;
	}

	private void addDebris(int pos, int kind) {
		int idx;
		if ((idx = indexOf(pos)) == -1) {
			idx = entryCount;
			++entryCount;
		}
		kinds[idx] = KIND_DEBRIS;
		positions[idx] = pos;
		ticks[idx] = 0;
	}

	public final void place(int pos, int kind, int mapWidth) {
		int idx;
		// An occupied position is refused unless a spreader is placed over an idle, harvested or
		// candle entry, which it then replaces; any other duplicate is ignored.
		if ((idx = indexOf(pos)) != -1 && (kind != KIND_SPREADER || kinds[idx] != KIND_IDLE && kinds[idx] != KIND_HARVESTED && kinds[idx] != KIND_CANDLE)) {
			return;
		}
		if (entryCount >= MAX_ENTRIES && idx == -1) {
			return;
		}
		if (idx == -1) {
			kinds[entryCount] = kind;
			positions[entryCount] = pos;
			ticks[entryCount] = 0;
		} else {
			kinds[idx] = kind;
			positions[idx] = pos;
			ticks[idx] = 0;
		}
		if (kind == KIND_SHRUB) {
			// join the group of a neighbouring shrub, or start a new group
			int gid = Math.min(groupCount, MAX_GROUPS - 1);
			int neighborGid = -1;
			int nIdx;
			// Only the cells to the right, below and below-left are checked: with width 10,
			// position 23 looks at 24, 33 and 32 in that order, and the first shrub found supplies
			// the group.
			if ((nIdx = indexOf(pos + 1)) != -1 && kinds[nIdx] == KIND_SHRUB) {
				gid = ticks[nIdx];
				neighborGid = gid;
			} else if ((nIdx = indexOf(pos + mapWidth)) != -1 && kinds[nIdx] == KIND_SHRUB) {
				gid = ticks[nIdx];
				neighborGid = gid;
			} else if ((nIdx = indexOf(pos + mapWidth - 1)) != -1 && kinds[nIdx] == KIND_SHRUB) {
				gid = ticks[nIdx];
				neighborGid = gid;
			}
			// A shrub only gets here as a new entry, because an occupied position is refused for
			// every kind but spreader, so entryCount is its slot.
			ticks[entryCount] = gid;
			if (neighborGid == -1) {
				// With 20 groups already, the shrub joins the last one.
				if (groupCount < MAX_GROUPS) {
					groupSizes[gid] = 1;
					groupDone[gid] = false;
					++groupCount;
				} else {
					++groupSizes[gid];
				}
			} else {
				++groupSizes[gid];
			}
		}
		if (idx == -1) {
			++entryCount;
		}
	}

	public final int indexOf(int pos) {
		int i;
		for (i = 0; i < entryCount; ++i) {
			if (kinds[i] == -1) {
				continue;
			}
			if (positions[i] == pos) {
				return i;
			}
		}
		return -1;
	}

	public final int kindAt(int pos) {
		int idx;
		if ((idx = indexOf(pos)) == -1) {
			return -1;
		}
		return kinds[idx];
	}

	public final boolean isIdleAt(int pos) {
		for (int i = 0; i < entryCount; ++i) {
			if (kinds[i] == KIND_IDLE && positions[i] == pos) {
				return true;
			}
		}
		return false;
	}

	public final void removeEntry(int idx) {
		if (idx < 0) {
			return;
		}
		// Shifts every later slot down one so order is kept; a caller looping over entries must
		// step its index back, as update() does.
		while (idx < MAX_ENTRIES - 1) {
			kinds[idx] = kinds[idx + 1];
			positions[idx] = positions[idx + 1];
			ticks[idx] = ticks[idx + 1];
			++idx;
		}
		--entryCount;
	}

	public final void paint(Graphics g, int camX, int camY, MapData map, FogMap fog) {
		int mapW = map.getWidth();
		int mapH = map.getHeight();
		int leftCol = map.getFirstColumn();
		int topRow = map.getFirstRow();
		// Visible cell range: with a 240-pixel-wide screen, 240 / 28 = 8, plus 1 for a partly
		// shown column, gives nine columns from the first, clamped to the map width.
		int rightCol = Math.min(mapW, leftCol + Platform.getScreenWidth() / CELL_SIZE + 1);
		int botRow = Math.min(mapH, topRow + Platform.getScreenHeight() / CELL_SIZE + 1);
		int i;
		for (i = 0; i < entryCount; ++i) {
			if (kinds[i] >= renderers.length || !fog.isRevealed(positions[i])) {
				continue;
			}
			int col = positions[i] % mapW;
			int row = positions[i] / mapW;
			if (col < leftCol || col >= rightCol || row < topRow || row >= botRow) {
				continue;
			}
			renderers[kinds[i]].paintFrame(g, col * CELL_SIZE - camX, CELL_SIZE * row - camY, ticks[i]);
		}
	}

	public final boolean update(int elapsed, MapData map, ParticleEmitter emitter) {
		int i;
		boolean changed = false;
		for (i = 0; i < entryCount; ++i) {
			if (kinds[i] < renderers.length) {
				ticks[i] += elapsed;
				if (ticks[i] >= renderers[kinds[i]].getDuration()) {
					int pos = positions[i];
					if (kinds[i] == KIND_HARVESTED) {
						kinds[i] = KIND_IDLE;
						ticks[i] = 0;
					} else if (kinds[i] == KIND_SPREADER) {
						// A spreader only turns into a tumbleweed beside its group, on a cell without
						// tiles 54, 26, 27 or 28; otherwise its group, if any, is marked done and it
						// becomes debris.
						int gid = findNeighborGroup(pos, map);
						if (gid != -1 && !map.hasTile(pos, 54) && !map.hasTile(pos, 26) && !map.hasTile(pos, 27) && !map.hasTile(pos, 28)) {
							map.replaceTile(pos, -98, 51);
							kinds[i] = KIND_TUMBLEWEED;
							ticks[i] = gid;
							int count = 0;
							for (int j = 0; j < entryCount; ++j) {
								if ((kinds[j] == KIND_SHRUB || kinds[j] == KIND_TUMBLEWEED) && ticks[j] == gid) {
									++count;
								}
							}
							// A group stops once its shrubs and tumbleweeds reach three times its
							// recorded size: a group of 4 stops at 12, and the newest tumbleweed
							// becomes debris instead.
							if (count >= groupSizes[ticks[i]] * 30 / 10) {
								groupDone[ticks[i]] = true;
								kinds[i] = KIND_DEBRIS;
								ticks[i] = 0;
							}
						} else {
							if (gid != -1) {
								groupDone[gid] = true;
							}
							kinds[i] = KIND_DEBRIS;
							ticks[i] = 0;
						}
					} else if (kinds[i] == KIND_DEBRIS) {
						// Debris clears its tile and object, then turns adjacent shrubs and
						// tumbleweeds into debris with fresh timers, so the change moves outward
						// cell by cell on later timer expiries.
						changed = true;
						map.replaceTile(pos, 53, -98);
						map.getObjectLayer().removeAt(pos);
						int idx;
						if ((idx = indexOf(pos - 1)) != -1) {
							if (kinds[idx] == KIND_TUMBLEWEED || kinds[idx] == KIND_SHRUB) {
								addDebris(pos - 1, KIND_DEBRIS);
							}
						}
						if ((idx = indexOf(pos + 1)) != -1) {
							if (kinds[idx] == KIND_TUMBLEWEED || kinds[idx] == KIND_SHRUB) {
								addDebris(pos + 1, KIND_DEBRIS);
							}
						}
						if ((idx = indexOf(pos - map.getWidth())) != -1) {
							if (kinds[idx] == KIND_TUMBLEWEED || kinds[idx] == KIND_SHRUB) {
								addDebris(pos - map.getWidth(), KIND_DEBRIS);
							}
						}
						if ((idx = indexOf(pos + map.getWidth())) != -1) {
							if (kinds[idx] == KIND_TUMBLEWEED || kinds[idx] == KIND_SHRUB) {
								addDebris(pos + map.getWidth(), KIND_DEBRIS);
							}
						}
						removeEntry(i);
						--i;
					} else {
						ticks[i] -= renderers[kinds[i]].getDuration();
					}
				}
				continue;
			}
			// A candle lasts one update: it converts adjacent idle or harvested entries to candles
			// and spawns a marker at its own cell for each one converted, then removes itself;
			// converted entries later in the table act in this same pass.
			if (kinds[i] == KIND_CANDLE) {
				changed = true;
				int mapPos = positions[i];
				int mapW = map.getWidth();
				int idx;
				if ((idx = indexOf(mapPos - 1)) != -1 && (kinds[idx] == KIND_IDLE || kinds[idx] == KIND_HARVESTED)) {
					kinds[idx] = KIND_CANDLE;
					spawnMarker(emitter, mapPos % mapW, mapPos / mapW);
				}
				if ((idx = indexOf(mapPos + 1)) != -1 && (kinds[idx] == KIND_IDLE || kinds[idx] == KIND_HARVESTED)) {
					kinds[idx] = KIND_CANDLE;
					spawnMarker(emitter, mapPos % mapW, mapPos / mapW);
				}
				if ((idx = indexOf(mapPos - mapW)) != -1 && (kinds[idx] == KIND_IDLE || kinds[idx] == KIND_HARVESTED)) {
					kinds[idx] = KIND_CANDLE;
					spawnMarker(emitter, mapPos % mapW, mapPos / mapW);
				}
				if ((idx = indexOf(mapPos + mapW)) != -1 && (kinds[idx] == KIND_IDLE || kinds[idx] == KIND_HARVESTED)) {
					kinds[idx] = KIND_CANDLE;
					spawnMarker(emitter, mapPos % mapW, mapPos / mapW);
				}
				removeEntry(i);
				--i;
				continue;
			}
			if (kinds[i] == 13) {
				removeEntry(i);
				--i;
			}
		}
		return changed;
	}
	/**
	 * Returns the group id of a neighbouring shrub, else of a neighbouring tumbleweed, else -1.
	 */
	private int findNeighborGroup(int pos, MapData map) {
		int found;
		if ((found = findNeighbor(pos, KIND_SHRUB, map.getWidth())) == -1) {
			found = findNeighbor(pos, KIND_TUMBLEWEED, map.getWidth());
		}
		return found == -1 ? -1 : ticks[found];
	}

	private static void spawnMarker(ParticleEmitter emitter, int tx, int ty) {
		// The particle type is 9 plus nextRandom() % 2, placed at the cell centre (14 is half of
		// CELL_SIZE).
		emitter.spawnParticle(9 + GameUtil.nextRandom() % 2, tx * CELL_SIZE + 14, ty * CELL_SIZE + 14, 0);
	}

	private int findNeighbor(int pos, int kind, int mapWidth) {
		int idx;
		if ((idx = indexOf(pos - 1)) != -1 && kinds[idx] == kind) {
			return idx;
		}
		if ((idx = indexOf(pos + 1)) != -1 && kinds[idx] == kind) {
			return idx;
		}
		if ((idx = indexOf(pos - mapWidth)) != -1 && kinds[idx] == kind) {
			return idx;
		}
		if ((idx = indexOf(pos + mapWidth)) != -1 && kinds[idx] == kind) {
			return idx;
		}
		return -1;
	}

	public final void advance(MapData map) {
		int i;
		int j;
		int mapW;
		int gid;
		int firstIdx;
		++turnCounter;
		boolean spawnTurn = false;
		if (turnCounter == 3) {
			turnCounter = 0;
			spawnTurn = true;
		}
		mapW = map.getWidth();
		i = groupBudgets.length - 1;
		while (i >= 0) {
			groupBudgets[i] = -1;
			--i;
		}
		for (i = 0; i < entryCount; ++i) {
			int pos = positions[i];
			gid = -1;
			switch (kinds[i]) {
			case KIND_IDLE: {
				if (!spawnTurn) continue;
				int[] offsets = { -1, 1, mapW };
				for (j = offsets.length - 1; j >= 0; --j) {
					if (map.isBlocked(pos + offsets[j])) continue;
					place(pos + offsets[j], KIND_HARVESTED, mapW);
				}
				break;
			}
			case KIND_SPREADER: {
				// A spreader's ticks hold animation time, so its group comes from a neighbouring
				// shrub or tumbleweed.
				gid = findNeighborGroup(pos, map);
				// A spreader whose group is gone does not spread.
				if (gid == -1) continue;
			}
			case KIND_TUMBLEWEED: {
				if (gid == -1) {
					gid = ticks[i];
				}
				if (groupDone[gid]) continue;
				if (groupBudgets[gid] == -1) {
					
					// The first member met stores minus its position: position 57 stores -57, so
					// the group's first cell can be found again after the loop.
					groupBudgets[gid] = -positions[i];
				}
				// A value below 1 means no member has found a free neighbour yet this turn; the
				// first free neighbour lifts the budget to 1, and later members of the group skip.
				if (groupBudgets[gid] < 1) {
					int[] offsets = { -1, 1, -mapW, mapW };
					for (j = offsets.length - 1; j >= 0; --j) {
						int nPos = pos + offsets[j];
						int tile;
						// tile 30 can always be spread into; otherwise the cell must be free and not tile 23
						if ((tile = map.getTile(nPos)) != 30 && (map.isBlocked(nPos) || map.isOccupied(nPos) || tile == 23)) continue;
						if (groupBudgets[gid] < 0) {
							groupBudgets[gid] = 0;
						}
						groupBudgets[gid]++;
						int had = kindAt(nPos);
						place(nPos, KIND_SPREADER, mapW);
						GoldVeinManager.getInstance().clearAt(nPos);
						// Once place takes a cell (it refuses cells already in the brush), the group
						// spreads no more, so each group spreads into at most one cell per turn.
						if (had != KIND_SPREADER && kindAt(nPos) == KIND_SPREADER) break;
					}
				}
				break;
			}
			case KIND_SHRUB: {
				int tx = pos % mapW;
				int ty = pos / mapW;
				// A shrub walled in on all four sides stays; otherwise it turns into a tumbleweed
				// and keeps its group id in ticks.
				if (map.isSolid(tx - 1, ty) && map.isSolid(tx + 1, ty) && map.isSolid(tx, ty - 1) && map.isSolid(tx, ty + 1)) break;
				kinds[i] = KIND_TUMBLEWEED;
			}
			}
		}
		// A group still holding minus a position found no free neighbour for any member, so the
		// entry at its first-met position becomes debris; -1 marks a group not met this turn.
		for (i = groupCount - 1; i >= 0; --i) {
			if (groupBudgets[i] >= -1) continue;
			firstIdx = indexOf(-groupBudgets[i]);
			kinds[firstIdx] = KIND_DEBRIS;
			ticks[firstIdx] = 0;
		}
	}

	/**
	 * Only idle or harvested entries become candles; other kinds and empty positions are left
	 * alone, and the next update() spreads the candle.
	 */
	public final void ignite(int pos) {
		int idx;
		if ((idx = indexOf(pos)) >= 0) {
			switch (kinds[idx]) {
			case KIND_IDLE:
			case KIND_HARVESTED: {
				kinds[idx] = KIND_CANDLE;
				break;
			}
			}
		}
	}
}
