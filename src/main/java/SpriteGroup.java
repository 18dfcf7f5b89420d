/*
 * Decorative map sprites described in systemInfo under keys sp0, sp1 and so on, each with a file
 * pair, a list of map ids and a tile position. The constructor counts the entries and loads each
 * image at once, while each Sprite is built lazily by draw or update, whichever runs first.
 * render() draws only entries on the current map and in the given tile row, and update() animates
 * every entry and sends birds off when an attacker comes near.
 */
import javax.microedition.lcdui.Graphics;

public class SpriteGroup {
	public SpriteGroup.SpriteEntry[] sprites;

	public SpriteGroup() {
		int count = 0;

		// Counting stops at the first index whose map list begins with -1, which marks the end of
		// the entries.
		while (GameCanvas.getInstance().systemInfo.getIntArray("sp" + count + ".map")[0] != -1) {
			++count;
		}

		this.sprites = new SpriteGroup.SpriteEntry[count];

		for (int i = 0; i < this.sprites.length; ++i) {
			this.sprites[i] = new SpriteGroup.SpriteEntry(i);
		}

	}

	public void render(Graphics g, int row) {
		for (int i = 0; i < this.sprites.length; ++i) {
			this.sprites[i].draw(g, row);
		}

	}

	/**
	 * Reports whether an entry shown on mapId sits on tile (x, y).
	 */
	public boolean isOccupied(int mapId, int x, int y) {
		for (int i = 0; i < this.sprites.length; ++i) {
			boolean shownOnMap = false;

			for (int j = 0; j < this.sprites[i].mapIds.length; ++j) {
				if (this.sprites[i].mapIds[j] == mapId) {
					shownOnMap = true;
					break;
				}
			}

			if (shownOnMap && this.sprites[i].tileX == x && this.sprites[i].tileY == y) {
				return true;
			}
		}

		return false;
	}

	public void update() {
		for (int i = 0; i < this.sprites.length; ++i) {
			this.sprites[i].update();
		}

	}
	private class SpriteEntry {   
		public String[] files;
		public CachedImage image;
		public Sprite sprite;
		public int[] mapIds;
		public int tileX;
		public int tileY;
		public int pixelX;
		public int pixelY;
		public boolean isBird;

		SpriteEntry(int index) {
			this.files = GameCanvas.getInstance().systemInfo.getStringArray("sp" + index + ".file");
			// files[0] names the sprite definition and files[1] its image.
			this.image = CachedImage.load("/" + this.files[1], false);
			this.mapIds = GameCanvas.getInstance().systemInfo.getIntArray("sp" + index + ".map");
			int[] pos = GameCanvas.getInstance().systemInfo.getIntArray("sp" + index + ".pos");
			this.tileX = pos[0];
			this.tileY = pos[1];
			// The pixel position is the centre of a 16 px tile; tile (3, 2) gives (56, 40).
			this.pixelX = this.tileX * 16 + 8;
			this.pixelY = this.tileY * 16 + 8;
			if (this.files[0].equals("spBird.sprite")) {
				this.isBird = true;
			}

		}

		public void draw(Graphics g, int row) {
			boolean shownOnMap = false;

			for (int i = 0; i < this.mapIds.length; ++i) {
				if (this.mapIds[i] == BattleScreen.getInstance().mapId) {
					shownOnMap = true;
					break;
				}
			}

			if (shownOnMap) {
				int x = BattleScreen.getInstance().tileMap.cameraX;
				int y = BattleScreen.getInstance().tileMap.cameraY;
				int w = BattleScreen.getInstance().tileMap.viewWidth;
				int h = BattleScreen.getInstance().tileMap.viewHeight;
				// The view is padded by 16 px on three sides and 32 below so partly visible
				// sprites still draw; row limits drawing to one row per call.
				if (MathUtil.inRect(this.pixelX, this.pixelY, x - 16, y - 16, w + 32, h + 48) && row == this.tileY) {
					if (this.sprite == null) {
						this.sprite = new Sprite("/" + this.files[0], this.image, false);
					}

					this.sprite.draw(g, BattleScreen.getInstance().mapOffsetX + this.pixelX - x, BattleScreen.getInstance().mapOffsetY + this.pixelY - y);
				}
			}

		}

		public void update() {
			if (this.sprite == null) {
				this.sprite = new Sprite("/" + this.files[0], this.image, false);
			}

			this.sprite.update();
			if (this.isBird) {
				// A bird at state 0 switches to action 1 when any attacker comes within 32 px.
				if (this.sprite.getAction() == 0) {
					for (int i = 0; i < BattleScreen.getInstance().enemies.size(); ++i) {
						Attacker attacker = (Attacker) BattleScreen.getInstance().enemies.elementAt(i);
						if (MathUtil.approxDistance(this.pixelX, this.pixelY, attacker.position.x, attacker.position.y) <= 32) {
							this.sprite.setAction(1);
							return;
						}
					}
				} else if (this.sprite.getAction() == 1 && this.sprite.getFrame() >= this.sprite.getFrameCount() - 1) {
					// Once action 1 reaches its last frame, the bird is hidden and its animation
					// stops looping.
					this.sprite.setActive(false);
					this.sprite.getAnimation().setLooping(false);
				}
			}

		}
	}
}
