/*
 * Builds and draws a scrolling grid menu of catalog icons, with the selected item's label in a
 * frame at the top, and moves the selection on navigation calls. The constructor gathers the
 * visible catalog items through the canvas, builds their labels, lays out the grid and centres it
 * vertically when all rows fit. The move methods change selectedIndex and then call updateScroll
 * to bring its row into view. Each paint call eases scrollPixels toward topRow, resets per-item
 * state if the selection changed, and draws icons, scrollbar, label and soft keys. openSelected
 * pushes the chosen item onto the canvas navigation path.
 */
import javax.microedition.lcdui.Graphics;

public final class ItemSelector {

  /**
   * Holds only true entries; its length is the number of shown items and is used as the item count
   * throughout.
   */
  boolean enabledItems[];
  /**
   * Zero-based catalog index of each shown item; the catalog row is this plus one, and the same
   * value picks the item's icon in canvas.skin.
   */
  byte itemIndices[];

  String labels[];

  byte selectedIndex;
  /**
   * Selection as of the last setSelection; paint compares it with selectedIndex to catch moves
   * made by the navigation methods.
   */
  byte previousIndex;

  short itemWidth;
  short itemHeight;

  short leftMargin;
  short rightMargin;

  short gapX;
  short gapY;

  short topBarHeight;
  short bottomBarHeight;

  byte visibleRows;
  byte columnCount;
  byte rowCount;

  /**
   * Current vertical scroll in pixels, eased each frame toward topRow * (itemHeight + gapY).
   */
  short scrollPixels;
  byte topRow;

  byte itemTimers[];
  byte itemStates[];
  /**
   * Chooses which half of an item's icon is shown: 1 draws the left frame, 2 the right frame.
   */
  byte bounceOffsets[];

  GameCanvas canvas;

  BitmapFont font;

  short padding;
  short animOffset;

  short centerOffset;

  /**
   * Element 0 shifts only the selected icon to the left while the animation runs; updateScroll
   * restarts it.
   */
  short scrollTable[];
  short scrollStep;

  byte bounceDirection;
  byte bounceTimer[];

  public ItemSelector(GameCanvas gameCanvas) {
    centerOffset = 0;
    padding = 3;
    scrollPixels = 0;
    topRow = 0;
    itemWidth = 0;
    itemHeight = 0;
    selectedIndex = 0;
    previousIndex = 0;
    scrollStep = 0;
    bounceDirection = 1;
    animOffset = 0;

    canvas = gameCanvas;

    // Icons are loaded and the progress display finished only when a progress display was started
    // here.
    final boolean startedTransition = canvas.startProgress(1);
    canvas.loadSkin(2);

    if (startedTransition) {
      canvas.loadAllIcons();
      canvas.stepProgress();
    }

    canvas.timeA = System.currentTimeMillis();
    canvas.rowBarImage = null;

    // Restores the scroll row that openSelected saved in canvas.lastIndex.
    topRow = (byte) canvas.lastIndex;

    font = canvas.font;
    canvas.loadIcons();

    buildEnabledItems();
    canvas.stepProgress();

    buildLabels();
    canvas.stepProgress();

    padding = (short) canvas.getPadding();
    topBarHeight = (short) canvas.skin[14].getHeight();
    if (canvas.skin[13] != null) {
      // With skin[13] present, the bar height becomes the larger of skin[14] alone and both images
      // stacked, less 2 pixels.
      topBarHeight = (short) (Math.max(topBarHeight, canvas.skin[14].getHeight() + canvas.skin[13].getHeight()) - 2);
    }
    bottomBarHeight = (short) Math.max(canvas.skin[16].getHeight(), canvas.skin[17].getHeight());

    canvas.stepProgress();

    // Each margin is at least padding and leaves room for the scrollbar width plus one pixel.
    leftMargin = (short) Math.max((canvas.getScrollbarWidth() + 1) - padding, padding);
    rightMargin = (short) Math.max((canvas.getScrollbarWidth() + 1) - padding, padding);
    gapX = padding;
    gapY = padding;

    // Must run after the items, padding, margins and bar heights are set, since the layout reads
    // all of them.
    computeLayout();

    itemStates = new byte[enabledItems.length];
    itemTimers = new byte[enabledItems.length];
    bounceOffsets = new byte[enabledItems.length];

    for (byte idx = 0; idx < enabledItems.length; ++idx) {
      itemStates[idx] = 3;
      itemTimers[idx] = 0;
      bounceOffsets[idx] = 2;
    }

    itemStates[selectedIndex] = 1;

    canvas.timeB = System.currentTimeMillis();

    if (startedTransition) {
      canvas.finishProgress(true);
      canvas.repaintNow();
    }

    // First pass: half the spare vertical space. If there is any, gapY grows to the smaller of
    // gapX and the per-row share, and the offset is computed again with the new gap. Example: 150
    // free pixels, 2 rows, itemHeight 40, gapY 3 gives 32; with gapX 10, gapY becomes 10 and the
    // offset (150 - 100) / 2 = 25.
    centerOffset = (short) (canvas.height - topBarHeight - bottomBarHeight);
    centerOffset -= rowCount * (gapY + itemHeight);

    if (centerOffset < 0) {
      centerOffset = 0;
    } else {
      centerOffset /= 2;
    }

    if (centerOffset > 0) {
      gapY = (short) Math.max(gapY, Math.min(gapX, centerOffset / rowCount));
    }

    centerOffset = (short) (canvas.height - topBarHeight - bottomBarHeight);
    centerOffset -= rowCount * (gapY + itemHeight);

    if (centerOffset < 0) {
      centerOffset = 0;
    } else {
      centerOffset /= 2;
    }

    // Scroll step is a sixth of the item height on size class 3, otherwise a fifth.
    scrollStep = (short) (itemHeight / (canvas.sizeClass == 3 ? 6 : 5));
    scrollTable = ArrayUtil.createShortAnimation(0, scrollStep);

    // Starts at minus a quarter item height; paint adds one each frame until it is 0, sliding the
    // logo up into place.
    animOffset = (short) -(itemHeight >> 2);

    bounceTimer = ArrayUtil.createByteAnimation(-1, 3, 1, 1, false, 1);
  }

  public final void updateScroll() {
    scrollTable = ArrayUtil.createShortAnimation(0, scrollStep);

    // Moves topRow until the selected item's row lies inside the visible rows. Example: 3 columns,
    // 2 visible rows, topRow 0, selection 7 (row 2): 7 >= 6 gives topRow 1, and 7 < 9 stops.
    while (selectedIndex < topRow * columnCount)
      --topRow;

    while (selectedIndex >= (topRow + visibleRows) * columnCount)
      ++topRow;
  }

  private void setSelection(short newIdx, short oldIdx) {
    itemStates[oldIdx] = 3;
    itemTimers[oldIdx] = 0;
    bounceOffsets[oldIdx] = 2;

    selectedIndex = (byte) newIdx;

    itemStates[newIdx] = 1;
    itemTimers[newIdx] = 0;
    bounceOffsets[newIdx] = 2;

    // Syncing previousIndex stops paint from repeating this reset on the next frame.
    previousIndex = selectedIndex;
  }

  public final void selectIndex(short idx) {
    // Indices past the last label are ignored.
    if (idx >= labels.length)
      return;
    setSelection(idx, selectedIndex);
  }

  private final void computeLayout() {
    itemWidth = canvas.maxHalfWidth;
    itemHeight = canvas.maxIconHeight;
    // Divisions use a 16.16 fixed-point reciprocal table.
    columnCount = (byte) ((canvas.width - rightMargin - leftMargin - padding) * GameCanvas.reciprocals[itemWidth + padding] >> 16);
    visibleRows = (byte) ((canvas.height - bottomBarHeight - topBarHeight - padding) * GameCanvas.reciprocals[itemHeight + padding] >> 16);
    gapX = (short) ((canvas.width - rightMargin - leftMargin - columnCount * itemWidth) * GameCanvas.reciprocals[columnCount + 1] >> 16);

    byte itemsLeft = (byte) enabledItems.length;
    // Ceiling of items over columns: 7 items in 3 columns go 7, 4, 1, -2, giving 3 rows.
    for (rowCount = 0; itemsLeft > 0; ++rowCount) {
      itemsLeft -= columnCount;
    }

  }

  private final void buildEnabledItems() {
    // The item count is stored as a decimal string in catalog[0][0].
    int maxCount = 0;
    // Parses the decimal digits from right to left, multiplying the weight by 10 each step; "12"
    // gives 2 + 10 = 12.
    for (int i = 1, idx = canvas.catalog[0][0].length() - 1; idx >= 0; i *= 10, idx--)
      maxCount += (canvas.catalog[0][0].charAt(idx) - 48) * i;
    final boolean enabledFlags[] = new boolean[maxCount];
    byte countEnabled = 0;
    byte idx;
    for (idx = 0; idx < enabledFlags.length; ++idx) {
      try {
        // Item 1 is shown only when canvas.restricted is set; every item must also pass isVisible.
        if (canvas.isVisible(idx + 1) && (canvas.restricted || (idx + 1) != 1)) {
          enabledFlags[idx] = true;
          ++countEnabled;
        }
      } catch (Exception ex) {
        // Items whose availability check fails are left out.
      }
    }

    enabledItems = new boolean[countEnabled];
    itemIndices = new byte[countEnabled];

    byte writeIdx = 0;
    // Compacts the flags so that shown items keep their catalog order.
    for (idx = 0; idx < enabledFlags.length; ++idx) {
      if (enabledFlags[idx]) {
        enabledItems[writeIdx] = enabledFlags[idx];
        itemIndices[writeIdx] = idx;
        ++writeIdx;
      }
    }
  }

  private final void buildLabels() {
    labels = new String[enabledItems.length];
    final String labelsText[][] = canvas.catalog;
    for (byte idx = 0; idx < enabledItems.length; ++idx) {
      // The label is column 1 of the item's catalog row.
      labels[idx] = labelsText[itemIndices[idx] + 1][1];
    }
  }

  public final void paint(Graphics g) {
    ArrayUtil.stepShortAnimation(scrollTable);

    short screenWidth = canvas.width;
    short screenHeight = canvas.height;

    if (previousIndex != selectedIndex) {
      setSelection(selectedIndex, previousIndex);
    }

    canvas.drawBackground(0, g, true);

    // The logo is drawn only on screens at least 176 pixels wide, just above the gradient bar and
    // lowered by -animOffset while it slides in.
    if (canvas.narrowLogo != null && screenWidth >= 176) {
      int gradientHeight = canvas.gradientBar.getHeight();
      g.setClip(0, 0, screenWidth, screenHeight);
      g.drawImage(canvas.narrowLogo, (screenWidth >> 1) - (canvas.narrowLogo.getWidth() >> 1), screenHeight - gradientHeight - canvas.narrowLogo.getHeight() - animOffset, Graphics.TOP | Graphics.LEFT);
    }

    if (animOffset < 0) {
      ++animOffset;
    }

    int frameWidth = 0;
    int offsetY = 0;

    g.setClip(0, 0, screenWidth, screenHeight);

    int viewportTop;
    // A scrollbar appears only when rows exceed the visible rows, and vertical centring is dropped
    // then.
    if (rowCount > visibleRows) {
      centerOffset = 0;

      short scrollProgress = scrollPixels;
      int scrollRange = (rowCount - visibleRows) * (itemHeight + gapY);
      int thumbHeight = 4 * padding * 3;
      if (!canvas.simpleScrollbar) {
        thumbHeight = canvas.skin[23].getHeight();
      }
      int availableHeight = screenHeight - bottomBarHeight - topBarHeight - thumbHeight;
      int arrowsHeight;
      if (!canvas.simpleScrollbar) {
        arrowsHeight = canvas.skin[21].getHeight() + canvas.skin[22].getHeight() + 6;
      } else {
        arrowsHeight = 0;
      }
      int trackAreaHeight = availableHeight - arrowsHeight;
      // Thumb position is scroll progress scaled to the track: 50 of 200 pixels scrolled on a
      // 100-pixel track gives 25.
      short thumbY = (short) (scrollProgress * trackAreaHeight / scrollRange);
      short trackX = (short) (screenWidth - canvas.getScrollbarWidth());
      int upArrowOffset;
      if (!canvas.simpleScrollbar) {
        upArrowOffset = canvas.skin[21].getHeight() + 3;
      } else {
        upArrowOffset = 0;
      }
      canvas.drawScrollbar(rowCount > visibleRows, trackX, (short) (topBarHeight + upArrowOffset),
          (short) (trackAreaHeight + thumbHeight), thumbY, g, thumbHeight);
    }

    int textX = padding;
    final int textY = topBarHeight - (canvas.skin[14].getHeight() >> 1);
    // The label frame is the text width plus padding and frame padding on both sides, centred on
    // the screen.
    int expandedWidth = font.stringWidth(labels[selectedIndex]) + 2 * padding + 2 * canvas.framePadding;

    final int labelBoxLeft = (screenWidth >> 1) - (expandedWidth >> 1);
    canvas.drawFrame(g, 1,
        textX - padding + labelBoxLeft,
        expandedWidth,
        textY,
        0,
        canvas.layout, canvas.skin,
        0, 0,
        screenWidth, screenHeight);

    // The negative start index makes the text begin labelBoxLeft + framePadding pixels right of
    // textX, inside the frame.
    drawWrappedText(g, font, labels[selectedIndex], -labelBoxLeft - canvas.framePadding, screenWidth - 2 * padding,
        ((screenWidth >> 2) * 3), textX, textY
            - (font.lineHeight() >> 1), true);
    canvas.drawHeader(g, 0);
    g.setClip(0, 0, screenWidth, screenHeight);

    final byte leftLabel[] = canvas.label(canvas.texts[1][6]);
    byte rightLabel[] = canvas.label(canvas.texts[1][1]);
    // At depth 0 or less the right soft key uses a different text.
    if (canvas.depth <= 0) {
      rightLabel = canvas.label(canvas.texts[1][4]);
    }
    canvas.drawSoftKeys(g, leftLabel, rightLabel);

    // Ease the scroll position towards the top row.
    short delta = (short) (scrollPixels - topRow * (itemHeight + gapY));
    int step = 0;
    // Moves half the remaining distance while it exceeds 2 pixels, then 1 pixel; a gap of 10
    // closes as 5, 2, 1, 1, 1.
    if (Math.abs(delta) > 2) {
      step = Math.abs(delta) >> 1;
    } else if (Math.abs(delta) > 0) {
      step = 1;
    }
    int direction = delta < 0 ? -1 : 1;
    scrollPixels -= step * direction;

    viewportTop = topBarHeight;
    int viewportHeight = screenHeight - topBarHeight - bottomBarHeight;
    g.setClip(leftMargin, viewportTop, screenWidth - leftMargin - rightMargin, viewportHeight);

    byte itemCursor = 0;
    ArrayUtil.stepByteAnimation(bounceTimer);

    for (byte row = 0; row < rowCount; ++row) {
      for (byte col = 0; col < columnCount; ++col) {
        // The selected icon steps its frame whenever the bounce timer reaches 0, and the direction
        // flips between 1 and 2, so it alternates frames; other items stay on frame 2.
        if (selectedIndex == itemCursor && bounceTimer[0] == 0) {
          bounceOffsets[itemCursor] += bounceDirection;
        }

        if (selectedIndex != itemCursor) {
          bounceOffsets[itemCursor] = 2;
        } else {
          if (bounceOffsets[itemCursor] < 0 || bounceOffsets[itemCursor] > 2) {
            bounceOffsets[itemCursor] = 1;
          }
          if (bounceOffsets[itemCursor] >= 2) {
            bounceDirection = -1;
          }
          if (bounceOffsets[itemCursor] <= 1) {
            bounceDirection = 1;
          }
        }

        // Icons hold two frames side by side; only one is shown.
        frameWidth = canvas.skin[itemIndices[itemCursor]].getWidth() / 2;
        int offsetX = itemWidth - frameWidth >> 1;
        offsetY = itemHeight - canvas.skin[itemIndices[itemCursor]].getHeight() >> 1;

        int itemX = leftMargin + gapX + col * (itemWidth + gapX) - (selectedIndex == itemCursor ? scrollTable[0] : 0);
        int itemY = topBarHeight + gapY + row * (itemHeight + gapY) - scrollPixels + centerOffset;

        itemX += offsetX;
        itemY += offsetY;

        // Clipping to one frame width hides the other half of the icon image.
        g.setClip(itemX, viewportTop, frameWidth, viewportHeight);
        g.drawImage(canvas.skin[itemIndices[itemCursor]], itemX - (frameWidth * (bounceOffsets[itemCursor] - 1)), itemY, Graphics.TOP | Graphics.LEFT);

        ++itemCursor;
        if (itemCursor >= enabledItems.length) {
          break;
        }
      }

      // Stops once every item is drawn, so the last row may be partly filled.
      if (itemCursor >= enabledItems.length || row > rowCount) {
        break;
      }
    }
  }

  // Draws the part of text that starts startIndex pixels in, clipped to width.
  private void drawWrappedText(Graphics g, BitmapFont font, String text, int startIndex, int width, int padWidth, int x, int y, boolean clip) {
    int prevWidth = 0;
    int splitIndex = -1;
    int accumWidth = 0;
    int section = 0;
    String leftText = "";
    String rightText = "";

    if (clip) {
      String padText = "";
      // Trailing spaces reaching padWidth let the clipped window run past the end of short text.
      while (font.stringWidth(padText) < padWidth) {
        padText = padText + " ";
      }
      text = text + padText;
    }

    int idx = 0;
    while (true) {
      // The walk stops before the last character, which is never drawn.
      if (idx >= text.length() - 1) {
        break;
      }
      char ch = text.charAt(idx);
      prevWidth = font.charAdvance(ch);
      accumWidth += prevWidth;
      // The first character that ends past startIndex starts the drawn text, and section is how
      // far its start lies from startIndex. Example: startIndex -52 gives split 0 and section 52.
      if (splitIndex == -1 && accumWidth > startIndex) {
        section = accumWidth - prevWidth - startIndex;
        splitIndex = idx;
      }
      if (splitIndex != -1) {
        rightText = rightText + ch;
      }
      // Stops after adding the first character that ends past startIndex + width; that character
      // is still drawn and then clipped.
      if (accumWidth > startIndex + width) {
        break;
      }
      leftText = leftText + ch;
      ++idx;
    }

    int clipHeight = 2 * font.lineHeight();
    g.setClip(Math.max(x, padding), y, width, clipHeight);

    font.drawString(g, rightText, x + section, y, Graphics.TOP | Graphics.LEFT);

  }

  public final void moveDown() {
    selectedIndex += columnCount;

    if (selectedIndex >= enabledItems.length) {
      // Past the end but still inside the grid's last row, the selection clamps to the last item;
      // otherwise it wraps to the same column in the top row. With 7 items in 3 columns, 5 goes to
      // 6 and 6 wraps to 0.
      if (selectedIndex < rowCount * columnCount) {
        while (selectedIndex >= enabledItems.length)
          --selectedIndex;
      } else {
        while (selectedIndex - columnCount >= 0)
          selectedIndex -= columnCount;
      }
    }

    updateScroll();
  }

  public final String openSelected() {
    // In restricted mode at top depth, catalog item 0 opens the purchase screen instead.
    if (canvas.restricted && canvas.depth <= 0 && itemIndices[selectedIndex] == 0) {
      canvas.showPurchase();
      return "";
    } else {
      // Saves the scroll row for the next menu, then pushes the item's title and catalog id one
      // level deeper on the path.
      canvas.lastIndex = topRow;
      canvas.menuPending = true;
      ++canvas.depth;
      canvas.pathTitles[canvas.depth] = labels[selectedIndex];
      canvas.pathIds[canvas.depth] = (short) (itemIndices[selectedIndex] + 1);
      String extra = canvas.catalog[canvas.pathIds[canvas.depth]][0];
      // If handleProtocol returns false, the caller receives GameCanvas.OPEN; otherwise only the
      // title changes and an empty string is returned.
      if (!canvas.handleProtocol(extra)) {
        return GameCanvas.OPEN;
      } else {
        canvas.title = labels[selectedIndex];
        return "";
      }
    }

  }

  public final void movePrevious() {
    --selectedIndex;

    if (selectedIndex < 0) {
      // Wraps from the first item to the last.
      selectedIndex = (byte) (enabledItems.length - 1);
    }

    updateScroll();
  }

  public final void moveNext() {
    ++selectedIndex;

    if (selectedIndex >= enabledItems.length) {
      // Wraps from the last item to the first.
      selectedIndex = 0;
    }

    updateScroll();
  }

  public final void moveUp() {
    selectedIndex -= columnCount;

    if (selectedIndex < 0) {
      // Above the top row, the selection walks down its column to the lowest item that exists. If
      // the cell below falls in the grid's last row but past the items, it moves there and clamps
      // to the last item. With 7 items in 3 columns, 2 becomes 6 and 0 becomes 6.
      while (selectedIndex + columnCount < enabledItems.length) {
        selectedIndex += columnCount;
      }

      if (selectedIndex + columnCount >= enabledItems.length && selectedIndex + columnCount < rowCount * columnCount) {
        selectedIndex += columnCount;

        while (selectedIndex >= enabledItems.length)
          --selectedIndex;
      }
    }

    updateScroll();
  }
}
