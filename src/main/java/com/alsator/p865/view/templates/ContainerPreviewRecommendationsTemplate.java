/*
 * Shows a header with one or two mode buttons, a horizontally scrolling strip of recommendation
 * tiles, and a full-width View All button below the strip. loadView builds this fixed skeleton
 * once. updateTiles runs on load, on unload and on header clicks, and rebuilds the tiles from the
 * container's visible children, filtered by the selected mode and capped at 15. buttonClicked
 * reads the list of available tiles and the tile views' tags that updateTiles fills, maps a click
 * back to a child of the container, and passes that child, or a folder of all available tiles, to
 * the container's select command. The strip's scroll offset is saved in the container on unload
 * and restored on load.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsania.ContentContainer;
import com.velsania.ContentResource;
import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerFolder;
import com.alsator.p865.valueObjects.ContainerPDF;
import com.alsator.p865.valueObjects.ContainerRecommendations;
import com.alsator.p865.valueObjects.ContainerRecommendationsTile;
import com.alsator.p865.valueObjects.ContainerSession;
import com.alsator.p865.valueObjects.ContainerWebsite;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

import java.util.ArrayList;
import java.util.List;

/**
 Template for displaying recommendations.
 **/
public class ContainerPreviewRecommendationsTemplate extends ContainerPreviewBaseTemplate
{
    /**
     * Same object as the container passed to initialize, kept with its concrete type; it also
     * holds the popular selection and the last scroll offset between loads.
     */
    private ContainerRecommendations   _recommendationsContainer;
    /**
     * Full-width strip that holds the two mode buttons; its bounds are the starting frame for
     * their layout in updateTiles.
     */
    CustomView                         _viewHeader;
    /**
     * The default and popular mode buttons: the selected one is made unclickable and drawn fully
     * opaque, and the other is clickable at 0.66 alpha.
     */
    TextView                           _viewHeaderButtonDefault;
    TextView                           _viewHeaderButtonPopular;
    private HorizontalScrollView       _viewTiles;
    /**
     * Scrolled content inside _viewTiles; its width is recomputed from the laid-out tiles on every
     * updateTiles.
     */
    private CustomView                 _viewTilesContent;
    private CustomView                 _buttonViewAll;
    /**
     * Tile views currently on screen; buttonClicked recognises a tile click by membership in this
     * list, and each view's tag holds its index in the container's children.
     */
    private ArrayList<CustomView>      _viewTilesButtons;

    /**
     Constructor.
     **/
    public ContainerPreviewRecommendationsTemplate(ContainerBase previewBase, Context context)
    {
        super(previewBase, context);
    }

    @Override
    protected void initialize(Object container)
    {
        super.initialize(container);

        // The cast throws ClassCastException if the container is not a ContainerRecommendations.
        _recommendationsContainer = (ContainerRecommendations)(container);
        _tilesAvailable           = new ArrayList<>();
        _viewTilesButtons         = new ArrayList<>();
    }

    @Override
    protected boolean previewBaseTemplateCanSelect()
    {
        return false;
    }

    @Override
    protected void buttonClicked(View button)
    {
        super.buttonClicked(button);

        // A header click stores the new mode in the container before updateTiles, because
        // updateTiles reads that mode to filter the tiles and set both buttons' state.
        if (button == _viewHeaderButtonDefault || button == _viewHeaderButtonPopular)
        {
            _recommendationsContainer.setPopularSelected(button == _viewHeaderButtonPopular);
            updateTiles();
        }
        else if (button == _buttonViewAll)
        {
            // View All passes a new folder holding the current available tiles, which are filtered
            // to the selected mode but not cut down to 15, and titles it with that mode's title.
            ContainerFolder folderContainer = new ContainerFolder();
            folderContainer.setTitle(_recommendationsContainer.isPopularSelected() ? _recommendationsContainer.getTitlePopular() : _recommendationsContainer.getTitle());
            for (ContainerRecommendationsTile recommendationsTile : _tilesAvailable)
            {
                folderContainer.getChildren().add(recommendationsTile);
            }

            // The command may be missing or may refuse the target; in either case the click does
            // nothing.
            if (_recommendationsContainer.getCommandSelect() != null && _recommendationsContainer.getCommandSelect().canExecute(folderContainer))
            {
                _recommendationsContainer.getCommandSelect().execute(folderContainer);
            }
        }
        else if (_viewTilesButtons.contains(button))
        {
            // The tag set in updateTiles is the tile's index in the container's full child list,
            // not in the filtered list, so the lookup goes through getChildren.
            Integer                     recommendationContainerIndex = (Integer)(button.getTag());
            ContainerRecommendationsTile recommendationsTile         = (ContainerRecommendationsTile)(_recommendationsContainer.getChildren().get(recommendationContainerIndex));
            if (_recommendationsContainer.getCommandSelect() != null && _recommendationsContainer.getCommandSelect().canExecute(recommendationsTile))
            {
                _recommendationsContainer.getCommandSelect().execute(recommendationsTile);
            }
        }
    }

    @Override
    protected boolean previewBaseTemplateHasColoredBar()
    {
        return false;
    }

    List<ContainerRecommendationsTile> _tilesAvailable;

    private void updateTiles()
    {
        int  marginDefault      = Styles.marginDefault();
        // Old tile views are detached and both lists emptied first, so an unloaded template keeps
        // no tiles and a rebuild never adds tiles twice.
        for (CustomView viewTile : _viewTilesButtons)
        {
            viewTile.removeFromSuperview();
        }
        _viewTilesButtons.clear();
        _tilesAvailable.clear();
        if (getIsLoaded() == false)
        {
            return;
        }

        // A popular title is what turns mode filtering on; without one, every visible tile is
        // shown and each tile's popular flag is ignored.
        boolean hasPopularButton = ((_recommendationsContainer.getTitlePopular() != null));
        boolean hasPopularTiles  = false;
        for (int nRecommendationContainer = 0; nRecommendationContainer < _recommendationsContainer.getChildren().size(); nRecommendationContainer++)
        {
            ContentContainer recommendationContainer = _recommendationsContainer.getChildren().get(nRecommendationContainer);
            // Hidden children, and children that are not tiles, never reach the strip or the View
            // All folder.
            if (recommendationContainer.getIsHidden())
            {
                continue;
            }
            if (recommendationContainer instanceof ContainerRecommendationsTile)
            {
                ContainerRecommendationsTile recommendationsTile = (ContainerRecommendationsTile)(recommendationContainer);
                if (hasPopularButton && recommendationsTile.isPopular())
                {
                    hasPopularTiles = true;
                }
                _tilesAvailable.add(recommendationsTile);
            }
        }
        // If popular mode was saved but no visible tile is popular any more, the mode falls back
        // to default, so the filter below does not empty the strip while the popular button is
        // hidden.
        if (hasPopularTiles == false && _recommendationsContainer.isPopularSelected())
        {
            _recommendationsContainer.setPopularSelected(false);
        }

        // Both buttons share the header's height. With popular tiles, each button gets half the
        // width and the popular one starts a separator gap to the right of the default one;
        // otherwise the default button spans the whole header.
        CustomView.Rect frame = _viewHeader.getBounds();
        if (hasPopularTiles)
        {
            frame.size.width /= 2;
        }
        _viewHeaderButtonDefault.setLayoutParams(frame.toLayoutParams());
        _viewHeaderButtonPopular.setLayoutParams(frame.offset(CustomView.Rect.fromLayoutParams(_viewHeaderButtonDefault.getLayoutParams()).right() + Styles.marginSeparator(), 0).toLayoutParams());
        // The active mode's button cannot be clicked again, and the other, clickable button is
        // dimmed to 0.66 alpha.
        _viewHeaderButtonDefault.setClickable(_recommendationsContainer.isPopularSelected());
        _viewHeaderButtonDefault.setAlpha(_viewHeaderButtonDefault.isClickable() ? 0.66f : 1.0f);
        _viewHeaderButtonPopular.setVisibility(hasPopularTiles ? View.VISIBLE : View.GONE);
        _viewHeaderButtonPopular.setClickable(_recommendationsContainer.isPopularSelected() == false);
        _viewHeaderButtonPopular.setAlpha(_viewHeaderButtonPopular.isClickable() ? 0.66f : 1.0f);

        if (hasPopularButton)
        {
            // Tiles are removed in place, so the index steps back after each removal and the
            // element shifted into that slot is still checked.
            for (int nRecommendationContainer = 0; nRecommendationContainer < _tilesAvailable.size(); nRecommendationContainer++)
            {
                ContainerRecommendationsTile recommendationsTile = _tilesAvailable.get(nRecommendationContainer);
                if (_recommendationsContainer.isPopularSelected() != recommendationsTile.isPopular())
                {
                    _tilesAvailable.remove(nRecommendationContainer);
                    nRecommendationContainer--;
                }
            }
        }

        // Copied so that cutting the list to 15 below leaves _tilesAvailable, and with it the View
        // All folder, complete.
        ArrayList<ContainerRecommendationsTile> tilesToUse = new ArrayList<>(_tilesAvailable);
        // Above 15 tiles, the strip shows 15, taken round-robin from sessions, then all others,
        // then website/PDF targets, taking the first remaining item from each group in turn. For
        // example, 20 sessions and 2 PDFs give 13 sessions and 2 PDFs. The loop always ends,
        // because the total is above 15 and each round takes at least one tile until 15 are
        // picked.
        if (tilesToUse.size() > 15)
        {
            ArrayList<ContainerRecommendationsTile> tilesSession = new ArrayList<>();
            ArrayList<ContainerRecommendationsTile> tilesZomerConnect = new ArrayList<>();
            ArrayList<ContainerRecommendationsTile> tilesSessionToUse = new ArrayList<>();
            ArrayList<ContainerRecommendationsTile> tilesZomerConnectToUse = new ArrayList<>();
            ArrayList<ContainerRecommendationsTile> tilesPDF = new ArrayList<>();
            ArrayList<ContainerRecommendationsTile> tilesPDFToUse = new ArrayList<>();
            // Each tile goes into exactly one group by the type of its target, and tiles keep
            // their available-list order inside a group.
            for (ContainerRecommendationsTile tile: tilesToUse)
            {
                if (tile.getTarget() instanceof ContainerSession)
                {
                    tilesSession.add(tile);
                }
                else if(tile.getTarget() instanceof ContainerPDF || tile.getTarget() instanceof ContainerWebsite)
                {
                    tilesPDF.add(tile);
                }
                else
                {
                    tilesZomerConnect.add(tile);
                }
            }

            while (true)
            {
                int validTiles = tilesSessionToUse.size() + tilesZomerConnectToUse.size() + tilesPDFToUse.size();
                if(validTiles == 15)
                {
                    break;
                }

                if(tilesSession.size() > 0)
                {
                    tilesSessionToUse.add(tilesSession.get(0));
                    tilesSession.remove(0);
                }
                validTiles = tilesSessionToUse.size() + tilesZomerConnectToUse.size() + tilesPDFToUse.size();
                if(validTiles == 15)
                {
                    break;
                }
                if(tilesZomerConnect.size() > 0)
                {
                    tilesZomerConnectToUse.add(tilesZomerConnect.get(0));
                    tilesZomerConnect.remove(0);
                }
                validTiles = tilesSessionToUse.size() + tilesZomerConnectToUse.size() + tilesPDFToUse.size();
                if(validTiles == 15)
                {
                    break;
                }
                if(tilesPDF.size() > 0)
                {
                    tilesPDFToUse.add(tilesPDF.get(0));
                    tilesPDF.remove(0);
                }
            }

            // Unpicked tiles are removed from the copy instead of joining the picked lists, so the
            // strip keeps the tiles' original order rather than the round-robin order.
            for (int i = 0; i < tilesToUse.size(); i++)
            {
                ContainerRecommendationsTile tile = tilesToUse.get(i);
                if (tilesSessionToUse.contains(tile) || tilesZomerConnectToUse.contains(tile) || tilesPDFToUse.contains(tile))
                {
                    continue;
                }

                tilesToUse.remove(i);
                i--;
            }
        }

        // Tiles are laid out left to right with a gap of two default margins before each one. For
        // example, with a margin of 8 and tiles 200 wide, the first tile spans 16 to 216, the
        // second 232 to 432, and the content width becomes 448.
        int nFrameX = 0;
        for (int nRecommendationContainer = 0; nRecommendationContainer < tilesToUse.size(); nRecommendationContainer++)
        {
            ContainerRecommendationsTile recommendationsTile = tilesToUse.get(nRecommendationContainer);

            nFrameX                  += marginDefault * 2;
            CustomView viewTile       = createTile(recommendationsTile.getResource(), recommendationsTile.getTitle(), recommendationsTile.getText());
            _viewTilesContent.addView(viewTile);
            _viewTilesButtons.add(viewTile);
            // buttonClicked reads this index back to find the tile in the container's children.
            viewTile.setTag(_recommendationsContainer.getChildren().indexOf(recommendationsTile));
            // Each tile is centred vertically in the content strip. Its child at index 1, the
            // two-line title label that createTile adds second, is then aligned to the top, so a
            // short title starts just under the image.
            viewTile.setFrame(viewTile.getBounds().offset(nFrameX, (_viewTilesContent.getBounds().height() - viewTile.getFrame().height()) / 2));
            ((TextView)(viewTile.getChildAt(1))).setGravity(Gravity.TOP);
            viewTile.setOnClickListener(this);

            nFrameX = viewTile.getFrame().right();
        }
        // The content width ends two margins past the last tile; with no tiles it is just those
        // two margins.
        CustomView.Rect frameTiles = _viewTilesContent.getFrame();
        frameTiles.size.width  = nFrameX;
        frameTiles.size.width += marginDefault * 2;
        _viewTilesContent.setFrame(frameTiles);
    }

    @Override
    public void load()
    {
        super.load();

        // Tiles are rebuilt first so that the content width used to clamp the saved offset is
        // current.
        updateTiles();

        HorizontalScrollView viewToScroll = _viewTiles;
        int        nScrollX     = _recommendationsContainer.getLastScrollPosition();
        // The saved offset is clamped so the strip never scrolls past its content. With a viewport
        // 400 wide, content 448 wide and a saved offset of 100, the offset becomes 48; content
        // narrower than the viewport gives a negative value, which then becomes 0.
        if (viewToScroll.getLayoutParams().width + nScrollX > _viewTilesContent.getFrame().width())
        {
            nScrollX = _viewTilesContent.getFrame().width() - viewToScroll.getLayoutParams().width;
        }
        if (nScrollX < 0)
        {
            nScrollX = 0;
        }

        final int scrollXFinal = nScrollX;
        // Posted so the offset is applied from the UI thread's message queue, after the layout
        // changes made above.
        viewToScroll.post(new Runnable()
        {
            @Override
            public void run()
            {
                _viewTiles.setScrollX(scrollXFinal);
            }
        });
    }

    @Override
    public void unload()
    {
        super.unload();

        // The offset is read before updateTiles so it reflects the strip that was on screen;
        // updateTiles then clears the tiles and rebuilds them only if getIsLoaded() is still true.
        _recommendationsContainer.setLastScrollPosition(_viewTiles.getScrollX());
        updateTiles();
    }

    @Override
    protected void loadView()
    {
        super.loadView();

        int  marginDefault      = Styles.marginDefault();
        // The base content view and its scroll view are dropped; this template places its header,
        // strip and button directly in itself.
        _viewContent.removeFromSuperview();
        _viewScroll  = null;
        _viewContent = null;

        _viewHeader = new CustomView(getContext());
        addView(_viewHeader);
        // The header is 30dp tall across the full width; the two buttons added here get their
        // final frames later, in updateTiles.
        _viewHeader.setFrame(new CustomView.Rect(0, 0, getBounds().width(), Styles.ConvertDPToPX(30)));
        _viewHeaderButtonDefault = createLabel(_recommendationsContainer.getTitle(), Styles.fontMedium(), Styles.ConvertSPToPX(12), Styles.ConvertDPToPX(Integer.MAX_VALUE), 1);
        _viewHeader.addView(_viewHeaderButtonDefault);
        _viewHeaderButtonDefault.setBackgroundColor(Styles.color1());
        _viewHeaderButtonDefault.setGravity(Gravity.CENTER);
        _viewHeaderButtonDefault.setOnClickListener(this);
        _viewHeaderButtonPopular = createLabel(_recommendationsContainer.getTitlePopular(), Styles.fontMedium(), Styles.ConvertSPToPX(12), Styles.ConvertDPToPX(Integer.MAX_VALUE), 1);
        _viewHeader.addView(_viewHeaderButtonPopular);
        _viewHeaderButtonPopular.setBackgroundColor(Styles.color1());
        _viewHeaderButtonPopular.setGravity(Gravity.CENTER);
        _viewHeaderButtonPopular.setOnClickListener(this);

        // A tile built with no image or text serves only to measure the tile height, which fixes
        // the strip's height at that height plus three default margins; it is never added to the
        // strip.
        CustomView viewTileMeasure = createTile(null, null, null);
        _viewTiles = new HorizontalScrollView(getContext());
        addView(_viewTiles);
        _viewTiles.setLayoutParams(new CustomView.Rect(0, _viewHeader.getFrame().bottom(), getBounds().width(), viewTileMeasure.getFrame().height() + marginDefault * 3).toLayoutParams());
        _viewTiles.setScrollbarFadingEnabled(false);
        _viewTiles.setHorizontalFadingEdgeEnabled(false);
        _viewTiles.setHorizontalScrollBarEnabled(false);
        _viewTiles.setBackgroundColor(Styles.color1());
        _viewTilesContent = new CustomView(getContext());
        _viewTiles.addView(_viewTilesContent);
        // The content starts at the same size as the strip; updateTiles later sets its width from
        // the tiles.
        _viewTilesContent.setFrame(new CustomView.Rect(new CustomView.Point(0, 0), CustomView.Rect.fromLayoutParams(_viewTiles.getLayoutParams()).size));

        _buttonViewAll = new CustomView(getContext());
        addView(_buttonViewAll);
        _buttonViewAll.setOnClickListener(this);
        // View All sits directly under the strip and has the header's height; its label is centred
        // in it.
        _buttonViewAll.setFrame(new CustomView.Rect(0, CustomView.Rect.fromLayoutParams(_viewTiles.getLayoutParams()).bottom(), getBounds().width(), _viewHeader.getBounds().height()));
        _buttonViewAll.setBackgroundColor(Styles.color1());
        TextView labelViewAll = createLabel(getContext().getResources().getString(R.string.RecommendationsViewAll), Styles.fontMedium(), Styles.ConvertSPToPX(12), 0, 1);
        _buttonViewAll.addView(labelViewAll);
        CustomView.Rect frame = CustomView.Rect.fromLayoutParams(labelViewAll.getLayoutParams());
        frame.origin.x = (_buttonViewAll.getBounds().width() - frame.width()) / 2;
        frame.origin.y = (_buttonViewAll.getBounds().height() - frame.height()) / 2;
        labelViewAll.setLayoutParams(frame.toLayoutParams());

        // The template's own height is set to end at the bottom edge of the View All button.
        CustomView.Rect frameView = getFrame();
        frameView.size.height = _buttonViewAll.getFrame().bottom();
        setFrame(frameView);
    }

    /**
     * Builds one detached tile: an image above a two-line title and a one-line text, all as wide
     * as the image. Sizes scale with the template width against a reference width of 1242dp
     * halved: a template 621dp wide gives tiles 290dp wide with images 177dp tall, and one 310.5dp
     * wide halves both. The tile's height ends at the text label's bottom, and no bitmap is loaded
     * when the resource is null.
     */
    private CustomView createTile(ContentResource contentResource, String title, String text)
    {
        float  scale           = getBounds().width() / (Styles.ConvertDPToPX(1242) / 2.0f);
        CustomView customView  = new CustomView(getContext());
        customView.setFrame(new CustomView.Rect(0, 0, (int)(Styles.ConvertDPToPX(290) * scale), 0));
        ImageView imageView    = new ImageView(getContext());
        customView.addView(imageView);
        imageView.setLayoutParams(new CustomView.Rect(0, 0, customView.getBounds().width(), (int)(Styles.ConvertDPToPX(177) * scale)).toLayoutParams());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setClickable(false);
        if (contentResource != null)
        {
            imageView.setImageBitmap(Styles.getBitmapFromFile(contentResource.getValue(), CustomView.Rect.fromLayoutParams(imageView.getLayoutParams()).size));
        }

        CustomView.Rect frameImage = CustomView.Rect.fromLayoutParams(imageView.getLayoutParams());

        TextView labelTitle      = createLabel(title, Styles.fontMedium(), Styles.ConvertSPToPX(12), frameImage.width(), 2);
        customView.addView(labelTitle);
        // The title sits half a default margin below the image, and the text directly below the
        // title, both starting at the image's left edge.
        labelTitle.setLayoutParams(CustomView.Rect.fromLayoutParams(labelTitle.getLayoutParams()).offset(frameImage.left(), frameImage.bottom() + Styles.marginDefault() / 2).toLayoutParams());

        TextView labelText = createLabel(text, Styles.fontName3(), Styles.ConvertSPToPX(12), frameImage.width(), 1);
        customView.addView(labelText);
        labelText.setLayoutParams(CustomView.Rect.fromLayoutParams(labelText.getLayoutParams()).offset(frameImage.left(), CustomView.Rect.fromLayoutParams(labelTitle.getLayoutParams()).bottom()).toLayoutParams());

        CustomView.Rect frame = customView.getFrame();
        frame.size.height = CustomView.Rect.fromLayoutParams(labelText.getLayoutParams()).bottom();
        customView.setFrame(frame);

        return customView;
    }

    /**
     * Returns a detached label sized for exactly nLines lines of the given font, whatever its real
     * text. The height is measured from a placeholder of nLines copies of a fixed word joined by
     * line breaks, with the label briefly added to this view and then removed, so the caller must
     * add it to a parent. A width of 0 measures without a limit and keeps the measured width; a
     * positive width is measured against and then forced. The real text is set last and is cut
     * with an ellipsis at the end when it does not fit.
     */
    private TextView createLabel(String text, Typeface font, float nFontSize, int nWidth, int nLines)
    {
        ArrayList<String> listTextToMeasure = new ArrayList<>();
        for (int nLine = 0; nLine < nLines; nLine++)
        {
            listTextToMeasure.add("MEASURE");
        }

        String textToMeasure = TextUtils.join("\n", listTextToMeasure);
        TextView label  = new TextView(getContext());
        label.setText(textToMeasure);
        label.setSingleLine(nLines == 1);
        label.setTypeface(font);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, nFontSize);
        label.setTextColor(Styles.colorWhite());
        label.setClickable(false);
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setEllipsize(TextUtils.TruncateAt.END);
        addView(label);

        CustomView.Rect frame = new CustomView.Rect(new CustomView.Point(0, 0), customViewMeasureViewWithMaxWidth(label, nWidth == 0 ? 99999 : nWidth));

        removeView(label);

        if (nWidth > 0)
        {
            frame.size.width = nWidth;
        }

        label.setLayoutParams(frame.toLayoutParams());
        label.setText(text);

        return label;
    }
}
