/*
 * Moves the player along sampled paths, plays out item swaps and draws the items, working through
 * static fields of GameCanvas plus the canvas reference that the constructor stores. buildTrack
 * turns a path's tile list into pathCoords, the point list that the 16.16 positions here index,
 * and placeItems fills that path's cellKinds. Each frame updateAndDraw moves playerPos on the
 * active lane from the keys, asks findJunction whether a transfer to another lane can begin, and
 * on fire marks two neighbouring items for a swap. animateSwap then turns those two items round a
 * circle one step per call until they trade kinds. drawSprites draws the items with occluder
 * clipping and rebuilds the per-frame tallies.
 */
import javax.microedition.lcdui.Graphics;

public final class Track implements GameData {
    /**
     * Set by the constructor and read by updateAndDraw, findJunction, drawSprites and buildTrack,
     * so a Track must be constructed before any of them runs; constructing another one replaces
     * the reference for every caller.
     */
    public static GameCanvas game;

    /**
     * Only stores the canvas in the shared static field; no other state is set up here.
     */
    public Track(GameCanvas canvas) {
        Track.game = canvas;
    }

    /**
     * Advances the swap of swapFirst and swapSecond on the active lane by one frame. Both items
     * ride a circle centred between them. On the first frame each item gets a starting angle near
     * its position, and every frame moves it 20 degrees, so after nine frames the first item has
     * turned half a circle and the kinds are exchanged.
     */
    public static void animateSwap() {
        int otherX = 0;
        int otherY = 0;
        // Scratch tables for the 36 sampled circle points, one per 10 degrees, each holding an
        // absolute x or y distance.
        int[] distX = new int[36];
        int[] distY = new int[36];
        // The swap arrays are kept per lane, but only the active lane is animated here.
        int path = GameCanvas.activeLane;
        // centre of the swap circle, halfway between the two items (16.16 fixed point along the path)
        int centerPos = GameCanvas.cellDistances[path][GameCanvas.swapFirst[path]] + (GameCanvas.cellStep >> 1);
        // The low 16 bits are the fraction along the segment, so the centre is interpolated
        // linearly between the segment's two points; fraction 32768 puts it halfway.
        int fraction = centerPos & 65535;
        // pathCoords holds x,y pairs, so segment n starts at index 2n and ends at 2n+2. The
        // segment after the centre must exist, or the read at 2n+2 runs past the stored points.
        int segment = centerPos >> 16;
        int startX = GameCanvas.pathCoords[path][(segment * 2) + 0];
        int startY = GameCanvas.pathCoords[path][(segment * 2) + 1];
        // Interpolation is start + (end - start) * fraction / 65536; with start 100, end 116 and
        // fraction 16384 this gives 104.
        int circleX = startX + (((GameCanvas.pathCoords[path][((segment + 1) * 2) + 0] - startX) * fraction) >> 16);
        int circleY = startY + (((GameCanvas.pathCoords[path][((segment + 1) * 2) + 1] - startY) * fraction) >> 16);
        // The slot positions are captured before this frame moves the items, and these captured
        // values are what gets written back when the swap completes.
        GameCanvas.swapFirstX = GameCanvas.cellX[path][GameCanvas.swapFirst[path]];
        GameCanvas.swapFirstY = GameCanvas.cellY[path][GameCanvas.swapFirst[path]];
        GameCanvas.swapSecondX = GameCanvas.cellX[path][GameCanvas.swapSecond[path]];
        GameCanvas.swapSecondY = GameCanvas.cellY[path][GameCanvas.swapSecond[path]];
        int pass;
        for(pass = 0; pass < 2; ++pass) {
            // Pass 0 handles the first item and pass 1 the second, so the first item's completion
            // check runs before the second item is moved in that frame.
            int item = pass == 0 ? GameCanvas.swapFirst[path] : GameCanvas.swapSecond[path];
            // State 1 means updateAndDraw has just triggered the swap; this frame picks a starting
            // angle and moves the item on to state 2.
            if(GameCanvas.swapState[path][item] == 1) {
                int angle;
                for(angle = 0; angle < 360; angle += 10) {
                    // The tables are indexed in whole degrees, and dividing by 256 sets the
                    // circle's radius. Under the 4096-per-unit scale used by the 20.12 walk in
                    // buildTrack, that radius is 16 pixels.
                    distX[angle / 10] = GameCanvas.cellX[path][item] - (circleX + (GameCanvas.cosTable[angle] / 256));
                    distY[angle / 10] = GameCanvas.cellY[path][item] - (circleY + (GameCanvas.sinTable[angle] / 256));
                    // Only magnitudes are compared below, so each distance is made non-negative.
                    if(distX[angle / 10] < 0) {
                        distX[angle / 10] = -distX[angle / 10];
                    }

                    if(distY[angle / 10] < 0) {
                        distY[angle / 10] = -distY[angle / 10];
                    }
                }

                // pick the circle angle closest to the item's current position
                int bestX = 50;
                // A sample wins when both its x and y distances are no larger than the best so
                // far, starting from a 50-pixel limit; because of <= ties go to the later angle,
                // and if no sample qualifies swapAngle keeps whatever value it already held.
                int bestY = 50;
                for(angle = 0; angle < 36; ++angle) {
                    if(distX[angle] <= bestX && distY[angle] <= bestY) {
                        bestX = distX[angle];
                        bestY = distY[angle];
                        // Stored in degrees, not as a slot number: slot 7 becomes angle 70.
                        GameCanvas.swapAngle[path][item] = angle * 10;
                    }
                }

                // The start is pushed 10 degrees past the nearest sample and wrapped into 0..359;
                // for example, nearest 350 becomes 0.
                GameCanvas.swapAngle[path][item] += 10;
                if(GameCanvas.swapAngle[path][item] >= 360) {
                    GameCanvas.swapAngle[path][item] -= 360;
                }

                // The end lies half a turn away. Because 180 is a multiple of the 20-degree step,
                // the angle lands exactly on the end after nine steps: start 50 gives end 230,
                // reached at 50 + 9 * 20.
                GameCanvas.swapEndAngle[path][item] = GameCanvas.swapAngle[path][item] + 180;
                if(GameCanvas.swapEndAngle[path][item] >= 360) {
                    GameCanvas.swapEndAngle[path][item] -= 360;
                }

                // State 2 keeps later frames out of this setup branch.
                GameCanvas.swapState[path][item] = 2;
            }
            else {
                if(item == GameCanvas.swapFirst[path]) {
                    otherX = GameCanvas.swapSecondX;
                    otherY = GameCanvas.swapSecondY;
                }

                if(item == GameCanvas.swapSecond[path]) {
                    otherX = GameCanvas.swapFirstX;
                    otherY = GameCanvas.swapFirstY;
                }

                int angle;
                for(angle = 0; angle < 360; angle += 10) {
                    distX[angle / 10] = otherX - (circleX + (GameCanvas.cosTable[angle] / 256));
                    distY[angle / 10] = otherY - (circleY + (GameCanvas.sinTable[angle] / 256));
                    if(distX[angle / 10] < 0) {
                        distX[angle / 10] = -distX[angle / 10];
                    }

                    if(distY[angle / 10] >= 0) {
                        continue;
                    }

                    distY[angle / 10] = -distY[angle / 10];
                }
            }

            // An item in state 1 or 2 is placed on the circle at its current angle, radius as in
            // the tables above, and its angle is then advanced 20 degrees and wrapped for the next
            // frame.
            if(GameCanvas.swapState[path][item] > 0) {
                GameCanvas.cellX[path][item] = circleX + (GameCanvas.cosTable[GameCanvas.swapAngle[path][item]] / 256);
                GameCanvas.cellY[path][item] = circleY + (GameCanvas.sinTable[GameCanvas.swapAngle[path][item]] / 256);
                GameCanvas.swapAngle[path][item] += 20;
                if(GameCanvas.swapAngle[path][item] >= 360) {
                    GameCanvas.swapAngle[path][item] -= 360;
                }

                // Particles are emitted at the item's new position on every frame of the swap,
                // with the advanced angle as the last argument.
                GameCanvas.spawnParticles(GameCanvas.cellX[path][item], GameCanvas.cellY[path][item], 4, 3, GameCanvas.swapAngle[path][item]);
                // Only the first item is tested. Both items advance by the same step, so its
                // arrival ends the swap for both; equality is required, so the end angle must stay
                // reachable from the start in 20-degree steps.
                if(item == GameCanvas.swapFirst[path] && GameCanvas.swapAngle[path][item] == GameCanvas.swapEndAngle[path][item]) {
                    GameCanvas.swapState[path][GameCanvas.swapFirst[path]] = 0;
                    GameCanvas.swapState[path][GameCanvas.swapSecond[path]] = 0;
                    // Kinds are exchanged from the copies taken when the swap was triggered, and
                    // both items return to the slot coordinates captured at the top of this call,
                    // so the two slots trade contents.
                    GameCanvas.cellKinds[path][GameCanvas.swapFirst[path]] = GameCanvas.swapSecondKind[path];
                    GameCanvas.cellKinds[path][GameCanvas.swapSecond[path]] = GameCanvas.swapFirstKind[path];
                    GameCanvas.cellX[path][GameCanvas.swapFirst[path]] = GameCanvas.swapFirstX;
                    GameCanvas.cellY[path][GameCanvas.swapFirst[path]] = GameCanvas.swapFirstY;
                    GameCanvas.cellX[path][GameCanvas.swapSecond[path]] = GameCanvas.swapSecondX;
                    GameCanvas.cellY[path][GameCanvas.swapSecond[path]] = GameCanvas.swapSecondY;
                    // hasBonus is the swap-in-progress flag that updateAndDraw sets when starting
                    // a swap; clearing it allows the next one.
                    GameCanvas.hasBonus = false;
                    GameCanvas.swapCompleted = 1;
                    // Returning skips pass 1, so the second item is not moved again after being
                    // restored.
                    return;
                }
            }
        }
    }

    /**
     * Walks every item of every lane, rebuilding the per-frame tallies as it goes: empty-item
     * counts, the list of items near the player, and each drawn item's animation frame. An item is
     * drawn only inside its lane's entry-exit window and is clipped against any occluder pair
     * covering its track position.
     */
    public static void drawSprites(Graphics g) {
        // The tallies filled while drawing are reset first, so they describe only the current
        // frame.
        GameCanvas.pathProgress = 0;
        GameCanvas.emptyCounts[0] = 0;
        GameCanvas.emptyCounts[1] = 0;
        game.nearbyCount = 0;
        int path;
        for(path = 0; path < GameCanvas.laneCount; ++path) {
            int item;
            for(item = 0; item < GameCanvas.cellCounts[path]; ++item) {
                // Each item type owns 16 ints in itemSprites: four frames of source x, source y,
                // width and height. cellFrame is masked to 12 bits, so >>10 gives frames 0 to 3.
                // For example, type 2 at cellFrame 3072 uses offset 32 + 12 = 44.
                int frame = (GameCanvas.cellKinds[path][item] << 4) + ((GameCanvas.cellFrame[path][item] >> 10) << 2);
                int x = GameCanvas.cellX[path][item];
                int y = GameCanvas.cellY[path][item];
                // Items within 30 pixels of the player centre on both axes, bounds excluded, are
                // recorded as (path, item) pairs, two ints per entry, while nearbyItems has room.
                if(x > GameCanvas.centerX - 30 && x < GameCanvas.centerX + 30 && y > GameCanvas.centerY - 30 && y < GameCanvas.centerY + 30 && game.nearbyCount < game.nearbyItems.length) {
                    game.nearbyItems[game.nearbyCount] = path;
                    game.nearbyItems[game.nearbyCount + 1] = item;
                    game.nearbyCount += 2;
                }

                // Kind 0 is the empty slot; pathProgress counts these over every lane and
                // emptyCounts per lane.
                if(GameCanvas.cellKinds[path][item] == 0) {
                    ++GameCanvas.pathProgress;
                    ++GameCanvas.emptyCounts[path];
                }

                // Items are drawn, and their frames advanced, only while their previous position
                // lies within the lane's entry-exit window widened by one cellStep at each end;
                // items outside keep their current frame.
                if(GameCanvas.cellPrevPos[path][item] <= GameCanvas.exitPos[path] + GameCanvas.cellStep && GameCanvas.cellPrevPos[path][item] >= GameCanvas.entryPos[path] - GameCanvas.cellStep) {
                    // pathSize counts ints, so pathSize >> 1 is the number of points and the
                    // item's segment must have a stored end point. For example, pathSize 40 gives
                    // 20 points and allows segments 0 to 18.
                    if(GameCanvas.cellDistances[path][item] >> 16 < (GameCanvas.pathSize[path] >> 1) - 1) {
                        // find any occluder covering this item, vertically or horizontally
                        int coverTop = 0;
                        int coverBottom = 0;
                        int coverLeft = 0;
                        int coverRight = 0;
                        int occluder;
                        // barriers is read here as pairs of five-int records, ten ints per
                        // occluder: the position fields at +4 and +9 bound the covered span, which
                        // reaches 2 * cellStep past the second. The x values sit at +2 and +7 and
                        // the y values at +3 and +8, and a later matching pair overwrites an
                        // earlier one.
                        for(occluder = 0; occluder < GameCanvas.barrierLength; occluder += 10) {
                            if(path == GameCanvas.barriers[occluder + 1] && GameCanvas.cellDistances[path][item] >= GameCanvas.barriers[occluder + 4] && GameCanvas.cellDistances[path][item] <= GameCanvas.barriers[occluder + 9] + (GameCanvas.cellStep << 1)) {
                                // Types 34 and 35 cover a vertical band between the two records' y
                                // values, ordered so that coverTop is the smaller.
                                if(GameCanvas.barriers[occluder] == 34 || GameCanvas.barriers[occluder] == 35) {
                                    coverTop = GameCanvas.barriers[occluder + 3];
                                    coverBottom = GameCanvas.barriers[occluder + 8];
                                    if(coverTop > coverBottom) {
                                        coverTop = GameCanvas.barriers[occluder + 8];
                                        coverBottom = GameCanvas.barriers[occluder + 3];
                                    }
                                }

                                // Types 27 and 28 cover a horizontal band: the left edge is offset
                                // 23 pixels and the right edge 2 pixels from the records' x
                                // values, with the two records swapped when that ordering puts
                                // left past right.
                                if(GameCanvas.barriers[occluder] == 27 || GameCanvas.barriers[occluder] == 28) {
                                    coverLeft = GameCanvas.barriers[occluder + 2] + 23;
                                    coverRight = GameCanvas.barriers[occluder + 7] + 2;
                                    if(coverLeft > coverRight) {
                                        coverLeft = GameCanvas.barriers[occluder + 7] + 23;
                                        coverRight = GameCanvas.barriers[occluder + 2] + 2;
                                    }
                                }
                            }
                        }

                        // A flashing item draws a burst frame instead of its item frame. Burst
                        // frames are four ints each (source x, source y, width, height), and each
                        // frame serves two flash values: flash 1 or 2 uses offset 0, and 3 or 4
                        // uses offset 4.
                        if(GameCanvas.cellFlash[path][item] > 0) {
                            int sprite = (GameCanvas.cellFlash[path][item] - 1 >> 1) << 2;
                            // The sprite is centred on the item's position.
                            int left = GameCanvas.cellX[path][item] - (GameData.burstSprites[sprite + 2] / 2);
                            int top = GameCanvas.cellY[path][item] - (GameData.burstSprites[sprite + 3] / 2);
                            int width = GameData.burstSprites[sprite + 2];
                            int height = GameData.burstSprites[sprite + 3];
                            // Burst frames are clipped only against a vertical cover; this branch
                            // does not read coverLeft or coverRight.
                            if(coverTop > 0) {
                                // setClip replaces the clip rather than intersecting it, so among
                                // the rectangles set below the last one wins and only one part of
                                // the sprite is drawn. Here the part above coverTop is kept: top
                                // 100, height 20 and coverTop 110 give 10 visible rows, and a
                                // sprite starting at or below coverTop gets height 0.
                                if(top + height >= coverTop) {
                                    int visible = height - (top + height - coverTop);
                                    if(visible < 0) {
                                        visible = 0;
                                    }

                                    g.setClip(left, top, width, visible);
                                }
                                else {
                                    g.setClip(left, top, width, height);
                                }

                                // If the sprite crosses coverBottom, the clip moves to the rows
                                // from coverBottom down, capped at the sprite height; a sprite
                                // starting at or below coverBottom is drawn whole, because below
                                // still equals the full height there.
                                int below = GameData.burstSprites[sprite + 3];
                                if(top + below >= coverBottom && top < coverBottom) {
                                    below = top + below - coverBottom;
                                    if(below > GameData.burstSprites[sprite + 3]) {
                                        below = GameData.burstSprites[sprite + 3];
                                    }

                                    g.setClip(left, coverBottom, width, below);
                                }

                                if(top >= coverBottom) {
                                    g.setClip(left, top, width, below);
                                }
                            }
                            else {
                                g.setClip(left, top, width, height);
                            }

                            // Anchor 0 is treated as TOP|LEFT, so the whole sheet is offset to put
                            // the frame's source rectangle at left, top, and the clip keeps the
                            // rest of the sheet off the screen.
                            g.drawImage(GameCanvas.cellsImage, left - GameData.burstSprites[sprite], top - GameData.burstSprites[sprite + 1], 0);
                        }
                        else {
                            // Item frames come from itemSprites at the offset computed above and
                            // are centred the same way.
                            int left = GameCanvas.cellX[path][item] - (GameData.itemSprites[frame + 2] / 2);
                            int top = GameCanvas.cellY[path][item] - (GameData.itemSprites[frame + 3] / 2);
                            int width = GameData.itemSprites[frame + 2];
                            int height = GameData.itemSprites[frame + 3];
                            // The vertical case repeats the burst logic; a horizontal cover is
                            // used only when no vertical one matched.
                            if(coverTop > 0) {
                                if(top + height >= coverTop) {
                                    int visible = height - (top + height - coverTop);
                                    if(visible < 0) {
                                        visible = 0;
                                    }

                                    g.setClip(left, top, width, visible);
                                }
                                else {
                                    g.setClip(left, top, width, height);
                                }

                                int below = GameData.itemSprites[frame + 3];
                                if(top + below >= coverBottom && top < coverBottom) {
                                    below = top + below - coverBottom;
                                    if(below > GameData.itemSprites[frame + 3]) {
                                        below = GameData.itemSprites[frame + 3];
                                    }

                                    g.setClip(left, coverBottom, width, below);
                                }

                                if(top >= coverBottom) {
                                    g.setClip(left, top, width, below);
                                }
                            }
                            else if(coverLeft > 0) {
                                // The horizontal case mirrors the vertical one: the columns left
                                // of coverLeft are kept, and a sprite crossing coverRight is
                                // clipped to the columns from coverRight on.
                                if(left + width >= coverLeft) {
                                    int visible = width - (left + width - coverLeft);
                                    if(visible < 0) {
                                        visible = 0;
                                    }

                                    g.setClip(left, top, visible, height);
                                }
                                else {
                                    g.setClip(left, top, width, height);
                                }

                                int beyond = GameData.itemSprites[frame + 2];
                                if(left + beyond >= coverRight && left < coverRight) {
                                    beyond = left + beyond - coverRight;
                                    if(beyond > GameData.itemSprites[frame + 2]) {
                                        beyond = GameData.itemSprites[frame + 2];
                                    }

                                    g.setClip(coverRight, top, beyond, height);
                                }

                                if(left >= coverRight) {
                                    g.setClip(left, top, beyond, height);
                                }
                            }
                            else {
                                g.setClip(left, top, width, height);
                            }

                            g.drawImage(GameCanvas.cellsImage, left - GameData.itemSprites[frame], top - GameData.itemSprites[frame + 1], 0);
                        }
                    }

                    // Frames advance by each item's own step and wrap at 4096, which the >> 10
                    // above splits into four frames of 1024 each; a step of 256 shows each frame
                    // for four draws.
                    GameCanvas.cellFrame[path][item] += GameCanvas.cellFrameStep[path][item];
                    GameCanvas.cellFrame[path][item] &= 4095;
                }
            }
        }

        // The clip is reset to the full 352x416 screen so that later drawing is not cut to the
        // last sprite.
        g.setClip(0, 0, 352, 416);
    }

    /**
     * Runs one frame of player movement on the active lane. It advances any junction transfer, or
     * else places the player from playerPos, lets it drift with the moving cells and eases it onto
     * the gap between two items. It then reads the direction keys, handles key release and starts
     * a swap on fire. The only Graphics call it makes is setColor.
     */
    public final void updateAndDraw(Graphics g) {
        // path is fixed on entry; a transfer that completes this frame changes activeLane, but the
        // method returns before path is used again.
        int path = GameCanvas.activeLane;
        // Any activeEvent other than 1 freezes everything. Event 1 still updates the position but
        // returns before input is read below.
        if(GameCanvas.activeEvent > 0 && GameCanvas.activeEvent != 1) {
            return;
        }

        // The centre before this frame's movement; the heading at the end is taken from here to
        // the new centre.
        int prevX = GameCanvas.centerX;
        int prevY = GameCanvas.centerY;
        // snapping starts each frame as false; the easing below sets it.
        GameCanvas.snapping = false;
        int pos = GameCanvas.playerPos;
        // transferState -1 means no transfer is running; findJunction sets 0 when one starts.
        if(GameCanvas.transferState >= 0) {
            // sliding across a junction onto another path
            GameCanvas.centerX = GameCanvas.transferFromX;
            GameCanvas.centerY = GameCanvas.transferFromY;
            // Progress advances by 8192, an eighth of 65536, after each interpolation, so the
            // frames use fractions 0, 8192, ... 57344 and the eighth call completes the move.
            int fraction = GameCanvas.transferProgress & 65535;
            GameCanvas.centerX += ((GameCanvas.transferToX - GameCanvas.centerX) * fraction) >> 16;
            GameCanvas.centerY += ((GameCanvas.transferToY - GameCanvas.centerY) * fraction) >> 16;
            GameCanvas.transferProgress += 8192;
            if(GameCanvas.transferProgress >= 65536) {
                // The player is placed on the other lane at the junction point, as a whole-point
                // 16.16 position; returning here skips the input handling and the heading update
                // for this frame.
                GameCanvas.transferState = -1;
                GameCanvas.centerX = GameCanvas.transferToX;
                GameCanvas.centerY = GameCanvas.transferToY;
                GameCanvas.activeLane = GameCanvas.transferLane;
                GameCanvas.playerPos = GameCanvas.transferPos;
                GameCanvas.snapping = false;
                if(GameCanvas.controlMode == 1) {
                    GameCanvas.moveDir = 0;
                }

                return;
            }
        }
        else if(pos < GameCanvas.bufferSize << 16 && pos >= 0) {
            int fraction = pos & 65535;
            int segment = pos >> 16;
            int startX = GameCanvas.pathCoords[path][(segment * 2) + 0];
            int startY = GameCanvas.pathCoords[path][(segment * 2) + 1];
            int x = startX + (((GameCanvas.pathCoords[path][((segment + 1) * 2) + 0] - startX) * fraction) >> 16);
            int y = startY + (((GameCanvas.pathCoords[path][((segment + 1) * 2) + 1] - startY) * fraction) >> 16);
            GameCanvas.centerX = x;
            GameCanvas.centerY = y;
            // applyBarriers and findJunction see the centre at its start-of-frame position; a
            // transfer that findJunction starts is carried out by the transfer branch from the
            // next call on.
            game.applyBarriers();
            findJunction(x, y);
            // Any held direction takes the player off the cells for this frame.
            if(GameCanvas.moveDir > 0) {
                GameCanvas.onCells = false;
            }

            // The test treats slot 0 as the far end and the last slot as the near end, and
            // requires no movement. With slot 0 at 10.0, the last slot at 6.0 and cellStep 1.0 (in
            // segments), positions from 5.0 up to but not including 11.0 qualify.
            if((GameCanvas.playerPos - (GameCanvas.cellStep >> 1)) < GameCanvas.cellPrevPos[path][0] + (GameCanvas.cellStep >> 1) && (GameCanvas.playerPos + (GameCanvas.cellStep >> 1)) >= GameCanvas.cellPrevPos[path][GameCanvas.cellCounts[path] - 1] - (GameCanvas.cellStep >> 1) && GameCanvas.moveDir == 0) {
                // Past the far side of slot 1, the gap between slots 0 and 1 is the default
                // target.
                if(GameCanvas.playerPos > GameCanvas.cellPrevPos[path][1] + (GameCanvas.cellStep >> 1)) {
                    GameCanvas.targetLane = 1;
                }

                // The first drift term is skipped at the exit or while a banner shows, but the
                // percentage term below is always added; base 2, scale 3 and adjust 50 add 6 and
                // then 3.
                if(GameCanvas.playerPos < GameCanvas.exitPos[GameCanvas.activeLane] && GameCanvas.bannerKind == 0) {
                    GameCanvas.playerPos += GameCanvas.speedBase[path] * GameCanvas.speedScale[path];
                }

                GameCanvas.playerPos += ((GameCanvas.speedBase[path] * GameCanvas.speedScale[path]) * GameCanvas.speedAdjust[path]) / 100;
                if(!GameCanvas.snapping) {
                    // The search looks, from slot 1 on, for a slot whose band, shrunk by 100 units
                    // at each edge, holds the player. missStreak 0 or 1 (still, or last moved
                    // forward) picks the gap between that slot and slot - 1, and 2 (last moved
                    // backward) the gap between it and slot + 1.
                    int slot = 1;
                    while(slot < GameCanvas.cellCounts[path]) {
                        if(GameCanvas.playerPos < (GameCanvas.cellPrevPos[path][slot] - (GameCanvas.cellStep >> 1)) + 100 || GameCanvas.playerPos > (GameCanvas.cellPrevPos[path][slot] + (GameCanvas.cellStep >> 1)) - 100) {
                            ++slot;
                            continue;
                        }

                        if(GameCanvas.missStreak == 1 || GameCanvas.missStreak == 0) {
                            GameCanvas.targetLane = slot;
                        }

                        if(GameCanvas.missStreak == 2) {
                            GameCanvas.targetLane = slot + 1;
                        }

                        break;
                    }

                    // With no slot found and no earlier target, the first gap is used.
                    if(GameCanvas.targetLane == 0) {
                        GameCanvas.targetLane = 1;
                    }
                }

                GameCanvas.onCells = true;
                // At the exit or while a banner shows, the player is off the cells and no gap is
                // targeted, which also rules out the easing and a swap.
                if(GameCanvas.playerPos >= GameCanvas.exitPos[GameCanvas.activeLane] || GameCanvas.bannerKind != 0) {
                    GameCanvas.onCells = false;
                    GameCanvas.targetLane = 0;
                }

                GameCanvas.snapping = false;
                // Only interior gaps, 1 to cellCounts - 1, are eased towards; 0 and cellCounts
                // mark the two ends.
                if(GameCanvas.targetLane > 0 && GameCanvas.targetLane < GameCanvas.cellCounts[path]) {
                    // ease towards the gap between the target slot and its neighbour
                    if(GameCanvas.playerPos > GameCanvas.cellPrevPos[path][GameCanvas.targetLane] + (GameCanvas.cellStep >> 1)) {
                        GameCanvas.snapping = true;
                        GameCanvas.playerPos -= GameCanvas.moveSpeed;
                        if(GameCanvas.playerPos < GameCanvas.cellPrevPos[path][GameCanvas.targetLane] + (GameCanvas.cellStep >> 1)) {
                            GameCanvas.playerPos = GameCanvas.cellPrevPos[path][GameCanvas.targetLane] + (GameCanvas.cellStep >> 1);
                            GameCanvas.missStreak = 0;
                        }
                    }

                    // Runs after the block above; once the clamp has left the player exactly on
                    // the gap point, this test is false.
                    if(GameCanvas.playerPos < GameCanvas.cellPrevPos[path][GameCanvas.targetLane] + (GameCanvas.cellStep >> 1)) {
                        GameCanvas.snapping = true;
                        GameCanvas.playerPos += GameCanvas.moveSpeed;
                        if(GameCanvas.playerPos > GameCanvas.cellPrevPos[path][GameCanvas.targetLane] + (GameCanvas.cellStep >> 1)) {
                            GameCanvas.playerPos = GameCanvas.cellPrevPos[path][GameCanvas.targetLane] + (GameCanvas.cellStep >> 1);
                            GameCanvas.missStreak = 0;
                        }
                    }

                    // Barriers are applied again after the easing has moved the player.
                    game.applyBarriers();
                }

                // At either end there is no gap to settle on, so the remembered direction is
                // dropped.
                if(GameCanvas.missStreak > 0 && (GameCanvas.targetLane == GameCanvas.cellCounts[path] || GameCanvas.targetLane == 0)) {
                    GameCanvas.missStreak = 0;
                }
            }
            else {
                GameCanvas.onCells = false;
                GameCanvas.missStreak = 0;
                GameCanvas.snapping = false;
                // This sets which end the player is beyond: 0 past the first slot, cellCounts past
                // the last.
                if(GameCanvas.playerPos - (GameCanvas.cellStep >> 1) >= GameCanvas.cellPrevPos[path][0] + (GameCanvas.cellStep >> 1)) {
                    GameCanvas.targetLane = 0;
                }

                // While the player is inside the span but moving, neither test holds and
                // targetLane keeps its previous value.
                if(GameCanvas.playerPos + (GameCanvas.cellStep >> 1) < GameCanvas.cellPrevPos[path][GameCanvas.cellCounts[path] - 1] - (GameCanvas.cellStep >> 1)) {
                    GameCanvas.targetLane = GameCanvas.cellCounts[path];
                }
            }

            // playerPos is held within the lane's entry and exit positions after drift and easing;
            // reaching the exit also clears onCells and the target.
            if(GameCanvas.playerPos > GameCanvas.exitPos[GameCanvas.activeLane]) {
                GameCanvas.playerPos = GameCanvas.exitPos[GameCanvas.activeLane];
                GameCanvas.onCells = false;
                GameCanvas.targetLane = 0;
            }

            if(GameCanvas.playerPos < GameCanvas.entryPos[GameCanvas.activeLane]) {
                GameCanvas.playerPos = GameCanvas.entryPos[GameCanvas.activeLane];
            }

            // The centre is recomputed from the clamped position, so drawing and the heading use
            // this frame's final place.
            int newPos = GameCanvas.playerPos;
            fraction = newPos & 65535;
            segment = newPos >> 16;
            startX = GameCanvas.pathCoords[path][(segment * 2) + 0];
            startY = GameCanvas.pathCoords[path][(segment * 2) + 1];
            x = startX + (((GameCanvas.pathCoords[path][((segment + 1) * 2) + 0] - startX) * fraction) >> 16);
            y = startY + (((GameCanvas.pathCoords[path][((segment + 1) * 2) + 1] - startY) * fraction) >> 16);
            GameCanvas.centerX = x;
            GameCanvas.centerY = y;
        }

        if(GameCanvas.activeEvent > 0) {
            return;
        }

        // This is the index of the current segment's start point in pathCoords. The backward test
        // reads point - 2, so it needs a segment before this one.
        int point = GameCanvas.playerPos >> 16 << 1;
        // Forward movement continues while moveDir is 1, starts in controlMode 1 on keyRight, or
        // starts in controlMode 0 when isDirectionPressed matches the direction to the next path
        // point within the 75 passed in. Each frame of it adds moveSpeed plus the same drift as on
        // the cells.
        if(GameCanvas.moveDir == 1 || GameCanvas.controlMode == 1 && game.keyRight && GameCanvas.moveDir == 0 || GameCanvas.controlMode == 0 && GameCanvas.moveDir == 0 && game.isDirectionPressed(GameCanvas.pathCoords[GameCanvas.activeLane][point], GameCanvas.pathCoords[GameCanvas.activeLane][point + 1], GameCanvas.pathCoords[GameCanvas.activeLane][point + 2], GameCanvas.pathCoords[GameCanvas.activeLane][point + 3], 75)) {
            // Two particle bursts at the ends of the player sprite, half of spriteSize either side
            // of the centre along playerAngle; the tables are scaled by 4096, hence the division.
            GameCanvas.spawnParticles(GameCanvas.centerX + ((GameCanvas.cosTable[GameCanvas.playerAngle] * (GameCanvas.spriteSize >> 1)) / 4096), GameCanvas.centerY + ((GameCanvas.sinTable[GameCanvas.playerAngle] * (GameCanvas.spriteSize >> 1)) / 4096), 2, 3, GameCanvas.randomInt(359));
            GameCanvas.spawnParticles(GameCanvas.centerX - ((GameCanvas.cosTable[GameCanvas.playerAngle] * (GameCanvas.spriteSize >> 1)) / 4096), GameCanvas.centerY - ((GameCanvas.sinTable[GameCanvas.playerAngle] * (GameCanvas.spriteSize >> 1)) / 4096), 2, 3, GameCanvas.randomInt(359));
            GameCanvas.missStreak = 1;
            if(GameCanvas.playerPos < GameCanvas.exitPos[GameCanvas.activeLane]) {
                GameCanvas.playerPos += GameCanvas.moveSpeed;
                GameCanvas.playerPos += GameCanvas.speedBase[GameCanvas.activeLane] * GameCanvas.speedScale[GameCanvas.activeLane];
                GameCanvas.playerPos += ((GameCanvas.speedBase[GameCanvas.activeLane] * GameCanvas.speedScale[GameCanvas.activeLane]) * GameCanvas.speedAdjust[GameCanvas.activeLane]) / 100;
                if(GameCanvas.playerPos > GameCanvas.exitPos[GameCanvas.activeLane]) {
                    GameCanvas.playerPos = GameCanvas.exitPos[GameCanvas.activeLane];
                }

                // moveSpeed is set to twice the base, not doubled again, once boostTimer has run
                // down to zero, which takes 30 frames after its last reset; baseMoveSpeed 4096
                // gives 8192.
                if(GameCanvas.boostTimer == 0L) {
                    GameCanvas.moveSpeed = GameCanvas.baseMoveSpeed << 1;
                }
            }

            // moving and moveDir hold the direction until the keys are released, and a non-zero
            // moving also blocks a new swap.
            GameCanvas.moving = 1;
            GameCanvas.moveDir = 1;
            GameCanvas.snapping = false;
        }

        // Backward movement mirrors the forward block and tests the direction to the previous path
        // point; in controlMode 1, keyLeft alone triggers it. The drift terms are still added, so
        // they pull against backward movement.
        if(GameCanvas.moveDir == 2 || GameCanvas.controlMode == 1 && game.keyLeft || GameCanvas.controlMode == 0 && GameCanvas.moveDir == 0 && game.isDirectionPressed(GameCanvas.pathCoords[GameCanvas.activeLane][point], GameCanvas.pathCoords[GameCanvas.activeLane][point + 1], GameCanvas.pathCoords[GameCanvas.activeLane][point - 2], GameCanvas.pathCoords[GameCanvas.activeLane][point - 1], 75)) {
            GameCanvas.spawnParticles(GameCanvas.centerX + ((GameCanvas.cosTable[GameCanvas.playerAngle] * (GameCanvas.spriteSize >> 1)) / 4096), GameCanvas.centerY + ((GameCanvas.sinTable[GameCanvas.playerAngle] * (GameCanvas.spriteSize >> 1)) / 4096), 2, 3, GameCanvas.randomInt(359));
            GameCanvas.spawnParticles(GameCanvas.centerX - ((GameCanvas.cosTable[GameCanvas.playerAngle] * (GameCanvas.spriteSize >> 1)) / 4096), GameCanvas.centerY - ((GameCanvas.sinTable[GameCanvas.playerAngle] * (GameCanvas.spriteSize >> 1)) / 4096), 2, 3, GameCanvas.randomInt(359));
            // missStreak 2 records the backward direction for the slot search above.
            GameCanvas.missStreak = 2;
            if(GameCanvas.playerPos > GameCanvas.entryPos[GameCanvas.activeLane]) {
                GameCanvas.playerPos -= GameCanvas.moveSpeed;
                GameCanvas.playerPos += GameCanvas.speedBase[GameCanvas.activeLane] * GameCanvas.speedScale[GameCanvas.activeLane];
                GameCanvas.playerPos += ((GameCanvas.speedBase[GameCanvas.activeLane] * GameCanvas.speedScale[GameCanvas.activeLane]) * GameCanvas.speedAdjust[GameCanvas.activeLane]) / 100;
                if(GameCanvas.playerPos < GameCanvas.entryPos[GameCanvas.activeLane]) {
                    GameCanvas.playerPos = GameCanvas.entryPos[GameCanvas.activeLane];
                }

                if(GameCanvas.boostTimer == 0L) {
                    GameCanvas.moveSpeed = GameCanvas.baseMoveSpeed << 1;
                }
            }

            GameCanvas.moving = 1;
            GameCanvas.moveDir = 2;
            GameCanvas.snapping = false;
        }

        // On release, a raised moveSpeed is kept for up to slowDelay frames while off the cells;
        // after that, or at once on the cells, speed drops back to base and boostTimer is rearmed
        // to 30.
        if(GameCanvas.lastKeyCode == 0) {
            if(GameCanvas.slowDelay > 0 && !GameCanvas.onCells) {
                --GameCanvas.slowDelay;
            }
            else {
                GameCanvas.moveSpeed = GameCanvas.baseMoveSpeed;
                GameCanvas.boostTimer = 30L;
                GameCanvas.slowDelay = 0;
            }
        }
        else if(GameCanvas.moveSpeed != GameCanvas.baseMoveSpeed) {
            GameCanvas.slowDelay = 10;
        }

        // boostTimer counts down every frame, held key or not.
        if(GameCanvas.boostTimer > 0L) {
            GameCanvas.boostTimer -= 1L;
        }

        // Releasing the keys clears the direction, moving and transferLatch, so the next press
        // starts fresh and another junction can be taken in controlMode 1.
        if(GameCanvas.lastKeyCode == 0) {
            if(GameCanvas.moveDir > 0) {
                GameCanvas.snapping = false;
            }

            GameCanvas.moving = 0;
            GameCanvas.moveDir = 0;
            GameCanvas.transferLatch = 0;
        }

        // start swapping the two items either side of the player
        if(game.keyFire && GameCanvas.snapFlag < 0 && GameCanvas.bannerKind == 0 && !GameCanvas.hasBonus && GameCanvas.targetLane > 0 && GameCanvas.targetLane < GameCanvas.cellCounts[path] && GameCanvas.missStreak == 0 && GameCanvas.moving == 0 && GameCanvas.laneBusy[0] == 0 && GameCanvas.laneBusy[1] == 0 && GameCanvas.transferState == -1) {
            // The target slot and its left neighbour swap. The higher index is first, and only it
            // is checked for completion in animateSwap.
            GameCanvas.swapState[path][GameCanvas.targetLane] = 1;
            // The fire test requires an interior gap, missStreak 0 (settled on the gap), no
            // motion, no banner, no transfer, no swap in progress and both laneBusy entries zero;
            // both items enter state 1, so animateSwap sets up their circle angles on its next
            // call.
            GameCanvas.swapState[path][GameCanvas.targetLane - 1] = 1;
            GameCanvas.swapFirst[path] = GameCanvas.targetLane;
            GameCanvas.swapSecond[path] = GameCanvas.targetLane - 1;
            // animateSwap writes these copies back crosswise when the swap completes.
            GameCanvas.swapFirstKind[path] = GameCanvas.cellKinds[path][GameCanvas.swapFirst[path]];
            GameCanvas.swapSecondKind[path] = GameCanvas.cellKinds[path][GameCanvas.swapSecond[path]];
            // hasBonus marks a swap in progress: the fire test needs it false, and animateSwap
            // clears it at completion.
            GameCanvas.hasBonus = true;
            GameCanvas.playSound(-1);
        }

        // 16777215 is 0xFFFFFF, white.
        g.setColor(16777215);
        // The heading runs from the start-of-frame centre to the new one, and the next frame uses
        // it to place the particle bursts.
        GameCanvas.playerAngle = game.angleBetween(prevX, prevY, GameCanvas.centerX, GameCanvas.centerY);
    }

    /**
     * Looks for a junction on the active lane near (x, y) and, if one is found, prepares a
     * transfer to its partner, starting it when the player steers that way. Returns the partner's
     * index in junctions, or -1. junctions holds two-int entries (lane, int index into that lane's
     * pathCoords), grouped as pairs of entries.
     */
    private static int findJunction(int x, int y) {
        int index;
        for(index = 0; index < GameCanvas.junctionLength; index += 2) {
            // While no banner shows and event 7 has not been shown, event 7 is offered every
            // junction's point, on any lane, before the nearness test.
            if(GameCanvas.bannerKind == 0 && GameCanvas.eventsShown[7] == 0) {
                GameCanvas.tryStartEvent(7, GameCanvas.pathCoords[GameCanvas.junctions[index]][GameCanvas.junctions[index + 1]], GameCanvas.pathCoords[GameCanvas.junctions[index]][GameCanvas.junctions[index + 1] + 1]);
            }

            // The first junction on the active lane whose game.distance from (x, y) is below 2000
            // is taken.
            if(GameCanvas.junctions[index] == GameCanvas.activeLane && game.distance(x, y, GameCanvas.pathCoords[GameCanvas.junctions[index]][GameCanvas.junctions[index + 1]], GameCanvas.pathCoords[GameCanvas.junctions[index]][GameCanvas.junctions[index + 1] + 1]) < 2000) {
                break;
            }
        }

        if(index >= GameCanvas.junctionLength) {
            return -1;
        }

        // The transfer fields are filled whenever a junction is near, even if no transfer starts.
        GameCanvas.transferFromX = GameCanvas.pathCoords[GameCanvas.junctions[index]][GameCanvas.junctions[index + 1]];
        GameCanvas.transferFromY = GameCanvas.pathCoords[GameCanvas.junctions[index]][GameCanvas.junctions[index + 1] + 1];
        // junctions are stored in pairs; jump to the other end
        if((index & 3) == 0) {
            index += 2;
        }
        else {
            index -= 2;
        }

        GameCanvas.transferToX = GameCanvas.pathCoords[GameCanvas.junctions[index]][GameCanvas.junctions[index + 1]];
        GameCanvas.transferToY = GameCanvas.pathCoords[GameCanvas.junctions[index]][GameCanvas.junctions[index + 1] + 1];
        GameCanvas.transferLane = GameCanvas.junctions[index];
        // The int index is halved to a point number and shifted into 16.16: index 10 is point 5,
        // position 327680.
        GameCanvas.transferPos = (GameCanvas.junctions[index + 1] >> 1) * 65536;
        GameCanvas.transferProgress = 0;
        // controlMode 0 starts the transfer when the player steers towards the partner within the
        // 45 passed in. controlMode 1 starts it on up or down, once per press, because
        // transferLatch is cleared only on key release. Both need moveDir 0.
        if(GameCanvas.controlMode == 0) {
            if(GameCanvas.moveDir == 0 && game.isDirectionPressed(GameCanvas.transferFromX, GameCanvas.transferFromY, GameCanvas.transferToX, GameCanvas.transferToY, 45)) {
                // The transfer branch of the next updateAndDraw call interpolates from
                // transferFrom to transferTo.
                GameCanvas.centerX = GameCanvas.transferFromX;
                GameCanvas.centerY = GameCanvas.transferFromY;
                GameCanvas.transferState = 0;
            }
        }
        else if(GameCanvas.moveDir == 0 && (game.keyUp || game.keyDown) && GameCanvas.transferLatch == 0) {
            GameCanvas.centerX = GameCanvas.transferFromX;
            GameCanvas.centerY = GameCanvas.transferFromY;
            GameCanvas.transferState = 0;
            GameCanvas.transferLatch = 1;
        }

        return index;
    }

    /**
     * Fills cellKinds for one path. It counts how many gaps the gapChance rate gives, copies a run
     * of the fixed pattern, keeps only some of the empty entries and rotates the colours, and it
     * may turn one kind-1 item into kind 5 or 6. Kind 0 is the value drawSprites counts as empty.
     */
    public static void placeItems(int path) {
        // The 32-entry table of kinds 0 to 4 that the slots are copied from.
        int[] pattern = new int[]{1, 2, 3, 0, 2, 1, 2, 3, 1, 2, 0, 2, 3, 1, 2, 3, 4, 0, 2, 3, 4, 0, 1, 2, 1, 0, 2, 3, 4, 0, 2, 1};
        // chance starts at a random value, so the first crossing of 100 falls at a varying item.
        int chance = GameCanvas.randomInt(99);
        int gaps = 0;
        int seen = 0;
        int i;
        for(i = 0; i < GameCanvas.cellCounts[path]; ++i) {
            // gapChance is added once per item as a percentage, so the gap count is roughly
            // cellCounts * gapChance / 100, starting from a random offset.
            chance += GameCanvas.gapChance[path];
            if(chance >= 100) {
                chance -= 100;
                ++gaps;
                // Caps gaps at 12: 64 / 13 is 4, which undoes the increment, while 64 / 12 is 5.
                if((64 / gaps) < 5) {
                    --gaps;
                }
            }
        }

        int patternIndex = GameCanvas.randomInt(31);
        int patternLength = GameCanvas.cellCounts[path];
        // The pattern wraps at 32 entries, or sooner for shorter paths. The start index is drawn
        // from 0..30 whatever the length.
        if(patternLength > pattern.length) {
            patternLength = pattern.length;
        }

        for(i = 0; i < GameCanvas.cellCounts[path]; ++i) {
            GameCanvas.cellKinds[path][i] = pattern[patternIndex];
            ++patternIndex;
            if(patternIndex >= patternLength) {
                patternIndex -= patternLength;
            }
        }

        // slot starts at 0 and runs cellCounts steps, so each slot is visited once in order. Empty
        // entries stay empty only until gaps - 1 of them have been seen, and later ones become
        // kind 1: gaps 3 keeps the first two zeros, while gaps 0 or 1 keeps none. gapCount is
        // added to here, not reset.
        int slot = 0;
        i = 0;
        while(i < GameCanvas.cellCounts[path]) {
            if(GameCanvas.cellKinds[path][slot] == 0) {
                ++seen;
                if(seen >= gaps) {
                    GameCanvas.cellKinds[path][slot] = 1;
                }
                else {
                    ++GameCanvas.gapCount;
                }
            }

            ++slot;
            if(slot >= GameCanvas.cellCounts[path]) {
                slot -= GameCanvas.cellCounts[path];
            }

            ++i;
        }

        // rotate the item colours by a random offset
        int shift = GameCanvas.randomInt(3);
        // Kinds 1 to 4 are shifted by the same offset and wrapped back into 1..4, so kind 3 with
        // shift 2 becomes 5 and then 1; kind 0 stays empty.
        for(i = 0; i < GameCanvas.cellCounts[path]; ++i) {
            if(GameCanvas.cellKinds[path][i] != 0 && GameCanvas.cellKinds[path][i] < 5) {
                GameCanvas.cellKinds[path][i] = GameCanvas.cellKinds[path][i] + shift;
                if(GameCanvas.cellKinds[path][i] > 4) {
                    GameCanvas.cellKinds[path][i] -= 4;
                }
            }
        }

        // Conversion needs specials to be 0 and sets it to 1, so at most one item per call becomes
        // kind 5 or 6. Each kind-1 item before that point converts when randomInt(7) returns 0,
        // and a converted item becomes 6 rather than 5 when randomInt(3) returns 0.
        int specials = 0;
        for(i = 0; i < GameCanvas.cellCounts[path]; ++i) {
            if(GameCanvas.cellKinds[path][i] == 1 && GameCanvas.randomInt(7) == 0 && specials == 0) {
                GameCanvas.cellKinds[path][i] = 5;
                if(GameCanvas.randomInt(3) == 0) {
                    GameCanvas.cellKinds[path][i] = 6;
                }

                ++specials;
                if(specials == 2) {
                    specials = 0;
                }
            }
        }
    }

    /**
     * Turns a path's tile list into waypoints and then into pathCoords sampled at evenly spaced
     * steps. It also collects marker and occluder records on the way.
     */
    public static void buildTrack(int path) {
        // Trail records are four ints, with type first and then x and y; marker tiles of types 36
        // to 39 are held aside here, with room for eight.
        int[] movedTiles = new int[32];
        int movedLength = 0;
        // One tile or none gives no segment, so the path is left as it was.
        if(GameCanvas.trailCounts[path] <= 4) {
            return;
        }

        // Only waypointCount is reset; markerLength and barrierLength are shared by every path, so
        // each path's records are appended after the others'.
        GameCanvas.waypointCount[path] = 0;
        int length = GameCanvas.trailCounts[path];
        int i;
        for(i = 0; i < length; i += 4) {
            if(GameCanvas.trailPoints[path][i] < 36 || GameCanvas.trailPoints[path][i] > 39) {
                continue;
            }

            movedTiles[movedLength] = GameCanvas.trailPoints[path][i];
            movedTiles[movedLength + 1] = GameCanvas.trailPoints[path][i + 1];
            movedTiles[movedLength + 2] = GameCanvas.trailPoints[path][i + 2];
            movedTiles[movedLength + 3] = GameCanvas.trailPoints[path][i + 3];
            movedLength += 4;
            // Markers go to the shared markers list as well as to the local copy.
            GameCanvas.markers[GameCanvas.markerLength] = GameCanvas.trailPoints[path][i];
            GameCanvas.markers[GameCanvas.markerLength + 1] = GameCanvas.trailPoints[path][i + 1];
            GameCanvas.markers[GameCanvas.markerLength + 2] = GameCanvas.trailPoints[path][i + 2];
            GameCanvas.markers[GameCanvas.markerLength + 3] = GameCanvas.trailPoints[path][i + 3];
            GameCanvas.markerLength += 4;
        }

        // drop the marker tiles out of the track list
        for(i = 0; i < movedLength; i += 4) {
            // Each marker found is removed by shifting every later int down one record; the outer
            // loop repeats the scan once for each marker held aside.
            int tile;
            for(tile = 0; tile < length; tile += 4) {
                if(GameCanvas.trailPoints[path][tile] >= 36 && GameCanvas.trailPoints[path][tile] <= 39) {
                    int k;
                    for(k = tile; k < length - 4; ++k) {
                        GameCanvas.trailPoints[path][k] = GameCanvas.trailPoints[path][k + 4];
                    }
                }
            }
        }

        // trackLength is the number of ints left for the track, and the held markers are written
        // back after it, so trailPoints ends with its markers.
        int trackLength = length - movedLength;
        i = 0;
        while(i < movedLength) {
            GameCanvas.trailPoints[path][trackLength + i] = movedTiles[i];
            ++i;
        }

        i = 0;
        // The scan stops before the last track tile.
        while(i < trackLength - 4) {
            // Occluder records are five ints: type, path, x, y and a track position that starts at
            // 0. Type 28 shifts x by -13 and type 35 shifts y by +13 (level units, before scaling).
            if(GameCanvas.trailPoints[path][i] == 35 || (GameCanvas.trailPoints[path][i] == 34) || (GameCanvas.trailPoints[path][i] == 27) || (GameCanvas.trailPoints[path][i] == 28)) {
                GameCanvas.barriers[GameCanvas.barrierLength] = GameCanvas.trailPoints[path][i];
                GameCanvas.barriers[GameCanvas.barrierLength + 1] = path;
                if(GameCanvas.trailPoints[path][i] == 28) {
                    // Coordinates are scaled from level units to screen pixels by scaleFactor /
                    // 176 after the offset; with scaleFactor 352, type 28 at x 100 gives (100 -
                    // 13) * 2 = 174.
                    GameCanvas.barriers[GameCanvas.barrierLength + 2] = (GameCanvas.trailPoints[path][i + 1] - 13) * game.scaleFactor / 176;
                }
                else {
                    GameCanvas.barriers[GameCanvas.barrierLength + 2] = GameCanvas.trailPoints[path][i + 1] * game.scaleFactor / 176;
                }

                if(GameCanvas.trailPoints[path][i] == 35) {
                    GameCanvas.barriers[GameCanvas.barrierLength + 3] = (GameCanvas.trailPoints[path][i + 2] + 13) * game.scaleFactor / 176;
                }
                else {
                    GameCanvas.barriers[GameCanvas.barrierLength + 3] = GameCanvas.trailPoints[path][i + 2] * game.scaleFactor / 176;
                }

                // drawSprites compares item distances against this position field and the matching
                // one of the next record.
                GameCanvas.barriers[GameCanvas.barrierLength + 4] = 0;
                GameCanvas.barrierLength += 5;
            }

            i += 4;
        }

        i = 0;
        // Each pass hands one consecutive pair of tiles (start, start + 4) to computeTrailJoint
        // and copies the points it leaves in GameCanvas fields: two points per pair, plus the
        // extra points at both ends.
        while(i < trackLength - 4) {
            int start = i;
            game.computeTrailJoint(path, start, i + 4);
            // The first segment also contributes its start point, taken from the probe.
            if(start == 0) {
                GameCanvas.waypoints[path][GameCanvas.waypointCount[path]] = GameCanvas.probeX;
                GameCanvas.waypoints[path][GameCanvas.waypointCount[path] + 1] = GameCanvas.probeY;
                GameCanvas.waypointCount[path] += 2;
            }

            GameCanvas.waypoints[path][GameCanvas.waypointCount[path]] = GameCanvas.midX;
            GameCanvas.waypoints[path][GameCanvas.waypointCount[path] + 1] = GameCanvas.midY;
            GameCanvas.waypointCount[path] += 2;
            GameCanvas.waypoints[path][GameCanvas.waypointCount[path]] = GameCanvas.edgeAX;
            GameCanvas.waypoints[path][GameCanvas.waypointCount[path] + 1] = GameCanvas.edgeAY;
            GameCanvas.waypointCount[path] += 2;
            // The last pair of tiles also contributes the middle and far end of the last tile, and
            // the loop ends there.
            if(start == trackLength - 8) {
                GameCanvas.waypoints[path][GameCanvas.waypointCount[path]] = GameCanvas.midX2;
                GameCanvas.waypoints[path][GameCanvas.waypointCount[path] + 1] = GameCanvas.midY2;
                GameCanvas.waypointCount[path] += 2;
                GameCanvas.waypoints[path][GameCanvas.waypointCount[path]] = GameCanvas.farX;
                GameCanvas.waypoints[path][GameCanvas.waypointCount[path] + 1] = GameCanvas.farY;
                GameCanvas.waypointCount[path] += 2;
                break;
            }

            i += 4;
        }

        // An extra point is placed 64 units past the second-last waypoint along the final
        // direction. It is added twice, so the walk below, which stops 4 ints early, still reaches
        // the real end.
        GameCanvas.probeX = GameCanvas.waypoints[path][GameCanvas.waypointCount[path] - 4];
        GameCanvas.probeY = GameCanvas.waypoints[path][GameCanvas.waypointCount[path] - 3];
        int angle = game.angleBetween(GameCanvas.probeX, GameCanvas.probeY, GameCanvas.waypoints[path][GameCanvas.waypointCount[path] - 2], GameCanvas.waypoints[path][GameCanvas.waypointCount[path] - 1]);
        // Subtracting 90 is how every angleBetween result here is matched to the sin and cos table's
        // zero.
        angle -= 90;
        if(angle < 0) {
            angle += 360;
        }

        GameCanvas.probeX += GameCanvas.cosTable[angle] >> 6;
        GameCanvas.probeY += GameCanvas.sinTable[angle] >> 6;
        GameCanvas.waypoints[path][GameCanvas.waypointCount[path]] = GameCanvas.probeX;
        GameCanvas.waypoints[path][GameCanvas.waypointCount[path] + 1] = GameCanvas.probeY;
        GameCanvas.waypointCount[path] += 2;
        GameCanvas.waypoints[path][GameCanvas.waypointCount[path]] = GameCanvas.probeX;
        GameCanvas.waypoints[path][GameCanvas.waypointCount[path] + 1] = GameCanvas.probeY;
        GameCanvas.waypointCount[path] += 2;
        // The start direction runs from the second waypoint back to the first, so the walk begins
        // 128 units (4096 >> 5) before the first waypoint, on the side away from the second.
        angle = game.angleBetween(GameCanvas.waypoints[path][2], GameCanvas.waypoints[path][3], GameCanvas.waypoints[path][0], GameCanvas.waypoints[path][1]);
        angle -= 90;
        if(angle < 0) {
            angle += 360;
        }

        // walk the waypoints in 20.12 fixed point, sampling every eighth step
        GameCanvas.probeX = (GameCanvas.waypoints[path][0] + (GameCanvas.cosTable[angle] >> 5)) << 12;
        GameCanvas.probeY = (GameCanvas.waypoints[path][1] + (GameCanvas.sinTable[angle] >> 5)) << 12;
        int step = 0;
        GameCanvas.pathSize[path] = 0;
        int waypoint = 0;
        while(true) {
            // Stopping 4 ints short makes the last target the first copy of the extension point.
            if(waypoint >= GameCanvas.waypointCount[path] - 4) {
                break;
            }

            // The walk stops when pathCoords has room only for the final point, even if waypoints
            // remain.
            if(GameCanvas.pathSize[path] >= GameCanvas.pathCoords[path].length - 2) {
                break;
            }

            if(step == 0) {
                // Only every eighth one-unit step is stored, scaled by scaleFactor / 176 to screen
                // pixels, so stored points are about 16 pixels apart.
                GameCanvas.pathCoords[path][GameCanvas.pathSize[path]] = (GameCanvas.probeX >> 12) * game.scaleFactor / 176;
                GameCanvas.pathCoords[path][GameCanvas.pathSize[path] + 1] = (GameCanvas.probeY >> 12) * game.scaleFactor / 176;
                GameCanvas.pathSize[path] += 2;
            }

            // The heading is re-aimed at the target waypoint on every step, so the probe steers
            // straight at it.
            angle = game.angleBetween(GameCanvas.probeX >> 12, GameCanvas.probeY >> 12, GameCanvas.waypoints[path][waypoint + 2], GameCanvas.waypoints[path][waypoint + 3]);
            angle -= 90;
            if(angle < 0) {
                angle += 360;
            }

            // Each step moves one table unit in 20.12, which is one level unit under the 4096 scale.
            GameCanvas.probeX += GameCanvas.cosTable[angle];
            GameCanvas.probeY += GameCanvas.sinTable[angle];
            // The probe moves on to the next waypoint only when distance reports exactly 0; until
            // then it keeps stepping towards the current one.
            int remaining = game.distance(GameCanvas.probeX >> 12, GameCanvas.probeY >> 12, GameCanvas.waypoints[path][waypoint + 2], GameCanvas.waypoints[path][waypoint + 3]);
            // step cycles 0..7 and is not reset at a waypoint, so the stride of eight between
            // stored points carries across waypoints.
            step = (step + 1) & 7;
            if(remaining != 0) {
                continue;
            }

            waypoint += 2;
        }

        // The probe's final position is always appended, which closes the path.
        GameCanvas.pathCoords[path][GameCanvas.pathSize[path]] = (GameCanvas.probeX >> 12) * game.scaleFactor / 176;
        GameCanvas.pathCoords[path][GameCanvas.pathSize[path] + 1] = (GameCanvas.probeY >> 12) * game.scaleFactor / 176;
        GameCanvas.pathSize[path] += 2;
    }
}
