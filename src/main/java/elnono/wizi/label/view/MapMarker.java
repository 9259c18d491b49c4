/*
 * Places one marker on the map. It keeps the marker's geographic position, projects it through
 * GeoProjection and the shared MapView into screen coordinates, and picks a 16, 24 or 32 pixel
 * avatar or flag image by type. project() decides visibility by counting markers of each type per
 * loaded tile in LabelLayer.slotState. updatePosition, startMove and startReturn either place the
 * sprite directly or register the marker with LabelLayer as an animation. loadFrom keeps the old
 * coordinates that a returning marker starts from.
 */
package elnono.wizi.label.view;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import elnono.wizi.core.ImageCache;
import elnono.wizi.store.FlagRecord;
import elnono.wizi.ui.MapScreen;

// Clase para la > Marca de Mapa <
public final class MapMarker {
    /**
     * Static, so every marker projects against the MapView passed to the most recently built
     * marker.
     */
    private static MapView map;
    public static LabelLayer gameData;
    private int tileX;
    private int tileY;
    public int screenX;
    public int screenY;
    public int drawX;
    public int drawY;
    private int pixelX;
    private int pixelY;
    public int halfW;
    public int halfH;
    /**
     * 0 after construction, 1 once startMove starts a drop, 2 once startReturn starts. In state 2
     * the animation, not updatePosition, places the sprite.
     */
    public int state;
    public Sprite sprite;
    public int type;
    public boolean ready;
    public int labelWidth;
    private String imageKey;
    public double lat;
    public double lon;
    public String title;
    public String name;
    public boolean hidden;
    private int size;
    public AnimationTimer motion;

    private double prevLon, prevLat;
    public int savedX, savedY;

    public MapMarker(LabelLayer lg, MapView mapViewRef, FlagRecord ki, int type) {
        state = 0;
        // Size 24 matches the 24-pixel images chosen below, so a later setSize(24) returns early.
        size = 24;
        halfW = 12;
        halfH = 12;

        gameData = lg;
        map = mapViewRef;
        loadFrom(ki);
        this.type = type;


        // Types 0, 3 and any unlisted type use the avatar under imageKey, falling back to the
        // "user1" image. Type 1 uses the blue flag icon.
        switch (this.type) {
            case 0: //Usuario de Flujo
            case 3:  //Usuario de Si Mismo
            {
                Image icon = ImageCache.instance.getAvatar24(imageKey);
                if (icon == null) {
                    sprite = new Sprite(((Image) CacheTables.imageCache.get("user1")));
                 
                } else {
                    sprite = new Sprite(icon, 24, 24);
                }
            }
            break;
            case 1: //Segun Ubicaciones
            {
                Image icon = ImageCache.instance.getIcon24("flag_blue");
                if (icon == null) {
                    icon = ((Image) CacheTables.entityCache.get("flag_blue"));
                   
                }
                sprite = new Sprite(icon);
            }
            break;
            default: //otros
            {
                Image icon = ImageCache.instance.getAvatar24(imageKey);
                if (icon == null) {
                    sprite = new Sprite(((Image) CacheTables.imageCache.get("user1")));
                   
                } else {
                    sprite = new Sprite(icon, 24, 24);
                }
            }
        }

        // screenX is still 0 here, so the sprite first sits at (-12, -12). updatePosition below
        // moves it once halfW and halfH come from the chosen image.
        sprite.setPosition(screenX - halfW, screenY - halfH);
        halfW = sprite.getWidth() / 2;
        halfH = sprite.getHeight() / 2;

        updatePosition();

        // hidden is still false during the projection above. For types other than 3 it is then set
        // true, so a later project() must win a tile slot before the marker shows. name must be
        // non-null for those types.
        if (this.type == 3) {
            hidden = false;
            labelWidth = LabelLayer.labelFont.charsWidth("Me".toCharArray(), 0, 2);
            

        } else {
            hidden = true;
            labelWidth = LabelLayer.labelFont.charsWidth(name.toCharArray(), 0, name.length());
            
        }

        ready = true;
    }

    public final void setSize(int newSize) {
        // Only 16, 24 and 32 have images; any other size leaves icon null for Sprite.setImage.
        // Each size falls back to its own cache table when ImageCache has no image.
        if (size == newSize) {
            return;
        }
        size = newSize;
        halfW = newSize / 2;
        halfH = newSize / 2;
        ImageCache cache = ImageCache.instance;
        Image icon;
        switch (this.type) {
            case 0: //Usuario de  Flujo
            case 3: //Usuario de SIi Mismo
            {
                icon = null;
                if (size == 16) {
                    icon = cache.getAvatar16(imageKey);
                }
                if (size == 24) {
                    icon = cache.getAvatar24(imageKey);
                }
                if (size == 32) {
                    icon = cache.getAvatar32(imageKey);
                }
                if (icon == null) {
                    if (size == 16) {
                        icon = ((Image) CacheTables.spriteCache.get("user1"));
                    }
                    if (size == 24) {
                        icon = ((Image) CacheTables.imageCache.get("user1"));
                    }
                    if (size == 32) {
                        icon = ((Image) CacheTables.tileCache.get("user1"));
                    }
                }
                sprite.setImage(icon, newSize, newSize);
            }
            break;
            case 1: //Segun Ubicaciones
            {
                icon = null;
                if (size == 16) {
                    icon = cache.getIcon16("flag_blue");
                }
                if (size == 24) {
                    icon = cache.getIcon24("flag_blue");
                }
                if (size == 32) {
                    icon = cache.getIcon32("flag_blue");
                }
                if (icon == null) {
                    if (size == 16) {
                        icon = ((Image) CacheTables.mapCache.get("flag_blue"));
                    }
                    if (size == 24) {
                        icon = ((Image) CacheTables.entityCache.get("flag_blue"));
                    }
                    if (size == 32) {
                        icon = ((Image) CacheTables.labelCache.get("flag_blue"));
                    }
                }
                sprite.setImage(icon, newSize, newSize);
            }
            break;
            default: //otros
            {
                icon = null;
                if (size == 16) {
                    icon = cache.getAvatar16(imageKey);
                }
                if (size == 24) {
                    icon = cache.getAvatar24(imageKey);
                }
                if (size == 32) {
                    icon = cache.getAvatar32(imageKey);
                }
                if (icon == null) {
                    if (size == 16) {
                        icon = ((Image) CacheTables.spriteCache.get("user1"));
                    }
                    if (size == 24) {
                        icon = ((Image) CacheTables.imageCache.get("user1"));
                    }
                    if (size == 32) {
                        icon = ((Image) CacheTables.tileCache.get("user1"));
                    }
                }
                sprite.setImage(icon, newSize, newSize);
            }
        }

        // Re-centres the sprite with the new half size, because the frame size changed.
        sprite.setPosition(screenX - halfW, screenY - halfH);
    }

    public final void updatePosition() {
        if (state == 2) {
            // A returning marker starts from its previous coordinates, kept by loadFrom, projected
            // at the current zoom into drawX and drawY.
            int tx, ty, mx, my;

            tx = pixelX = GeoProjection.lonToTileX(prevLon, map.zoom);
            ty = pixelY = GeoProjection.latToTileY(prevLat, map.zoom);

            mx = map.toScreenX(tx);
            my = map.toScreenY(ty);

            drawX = map.offsetX + mx;
            drawY = map.offsetY + my;
        }

        // project() then refreshes screenX and screenY as the target. Only markers outside state 2
        // are moved there at once.
        project();
        if (state != 2) {
            sprite.setPosition(screenX - halfW, screenY - halfH);
        }
    }

    private void project() {
        int x, y;
        int tx, ty;
        // x and y are global pixels; tileX and tileY keep these pixels, while tx and ty become
        // tile indexes.
        x = GeoProjection.lonToTileX(lon, map.zoom);
        y = GeoProjection.latToTileY(lat, map.zoom);

        int mx = x;
        int my = y;

        tileX = mx;
        tileY = my;
        tx = GeoProjection.tileFromPixelX(mx);
        ty = GeoProjection.tileFromPixelY(my);

        mx = tx;

        // A hidden marker may show only if its tile is one of MapView's nine. Fewer markers of its
        // type than offsetTable allows at this zoom must already claim that tile, or the limit
        // must be -1. Winning a slot bumps the count, and this check only runs while hidden is
        // true.
        if (hidden) {
            int tileNum = -1;
            for (int i = 0; i < 9; ++i) {
                if ((map.tiles[i].tileX == mx)
                        && (map.tiles[i].tileY == ty)) {
                    tileNum = i;
                    break;
                }
            }
            if ((tileNum != -1)
                    && ((LabelLayer.slotState[tileNum][type] < LabelLayer.offsetTable[map.zoomIndex][type])
                    || (LabelLayer.offsetTable[map.zoomIndex][type] == -1))) {
                ++LabelLayer.slotState[tileNum][type];
                hidden = false;
            } else {
                hidden = true;
            }
        }

        // Screen position is the MapView offset plus the position in the 3x3 tile frame. Hidden
        // markers are parked at 90000, far outside any screen.
        if (hidden == false) {
            mx = map.toScreenX(x);
            my = map.toScreenY(y);

            screenX = map.offsetX + mx;
            screenY = map.offsetY + my;
        } else {
            // fuera de pantalla
            screenX = 90000;
            screenY = 90000;
        }
    }

    public final void startMove() {

        project();

        if (hidden) {
            sprite.setPosition(screenX - halfW, screenY - halfH);
        } else {
            // Off-screen markers are placed directly. On-screen ones start one screen height above
            // their spot, enter state 1, and get a timer whose third argument is a random value in
            // 20..400. That value needs MathUtil.initRandom to have run.
            if ((screenX < 0)
                    || (screenX > MapScreen.width)
                    || (screenY < 0)
                    || (screenY > MapScreen.height)) {
                sprite.setPosition(screenX - halfW, screenY - halfH);
            } else {
                drawX = screenX;
                drawY = screenY - MapScreen.height;
                motion = new AnimationTimer(600, 0, MathUtil.randomInt(20, 400));
                state = 1;
                gameData.addAnimation(this);
                sprite.setPosition(drawX - halfW, drawY - halfH);
            }
        }
    }

    public final void startReturn() {
        if (hidden == true) {
            return;
        } else {
            // A first return starts from the current screen spot, and a repeated one from savedX
            // and savedY. drawX and drawY are taken before project() overwrites screenX and
            // screenY with the new target.
            if (state != 2) {
                drawX = screenX;
                drawY = screenY;
                state = 2;

                sprite.setPosition(drawX - halfW, drawY - halfH);
            } else {
                drawX = savedX;
                drawY = savedY;
            }
            project();

            motion = new AnimationTimer(800, 0, 0);
            gameData.addAnimation(this);
        }
    }

    public final void loadFrom(FlagRecord ki) {
        // prevLat and prevLon must be copied before lat and lon are overwritten, because
        // updatePosition in state 2 projects them as the start point.
        prevLat = lat;
        prevLon = lon;
        imageKey = ki.avatar;
        title = ki.title;
        name = ki.name;
        lon = ki.longitude;
        lat = ki.latitude;
    }
}
