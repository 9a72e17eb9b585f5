/*
 * Loads a project's container tree from the XML files in the project directory and prunes it to
 * the containers that match the user's stored category value. It links related containers, turns
 * string attributes into typed values and records resource files that are absent on disk. The load
 * fills the shared _allContainers map and picks a root-level language container, and the later
 * load, selection and command methods all read both. As the ContentHandler data source it also
 * decides which container class each content type becomes. Reloads are driven by property changes
 * on the user and the project; the project listener is detached while this class writes the
 * timestamp itself, so its own writes never trigger a reload.
 */
package com.alsator.p865.controller;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Toast;

import com.velsania.ContentContainer;
import com.velsania.ContentHandler;
import com.velsania.ContentProperty;
import com.velsania.ContentResource;
import com.velsania.IContentHandlerDataSource;
import com.alsator.p865.MainActivity;
import com.alsator.p865.R;
import com.alsator.p865.commands.RelayCommand;
import com.alsator.p865.globals.Globals;
import com.alsator.p865.valueObjects.ContainerAgreement;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerBeacon;
import com.alsator.p865.valueObjects.ContainerChatbot;
import com.alsator.p865.valueObjects.ContainerChatbotAnswerInput;
import com.alsator.p865.valueObjects.ContainerChatbotAnswerOption;
import com.alsator.p865.valueObjects.ContainerChatbotConversation;
import com.alsator.p865.valueObjects.ContainerChatbotMessage;
import com.alsator.p865.valueObjects.ContainerContent;
import com.alsator.p865.valueObjects.ContainerDashboard;
import com.alsator.p865.valueObjects.ContainerFolder;
import com.alsator.p865.valueObjects.ContainerGallery;
import com.alsator.p865.valueObjects.ContainerHelp;
import com.alsator.p865.valueObjects.ContainerIPadHome;
import com.alsator.p865.valueObjects.ContainerLanguage;
import com.alsator.p865.valueObjects.ContainerLink;
import com.alsator.p865.valueObjects.ContainerLocation;
import com.alsator.p865.valueObjects.ContainerLogin;
import com.alsator.p865.valueObjects.ContainerMap;
import com.alsator.p865.valueObjects.ContainerMap.Coordinate;
import com.alsator.p865.valueObjects.ContainerMoments;
import com.alsator.p865.valueObjects.ContainerPDF;
import com.alsator.p865.valueObjects.ContainerPhone;
import com.alsator.p865.valueObjects.ContainerProfile;
import com.alsator.p865.valueObjects.ContainerRating;
import com.alsator.p865.valueObjects.ContainerRecommendationsTile;
import com.alsator.p865.valueObjects.ContainerRoot;
import com.alsator.p865.valueObjects.ContainerScan;
import com.alsator.p865.valueObjects.ContainerSession;
import com.alsator.p865.valueObjects.ContainerSpeaker;
import com.alsator.p865.valueObjects.ContainerText;
import com.alsator.p865.valueObjects.ContainerTimeline;
import com.alsator.p865.valueObjects.ContainerTimelineBase;
import com.alsator.p865.valueObjects.ContainerUsers;
import com.alsator.p865.valueObjects.ContainerWebsite;
import com.alsator.p865.valueObjects.ObservableCollection;
import com.alsator.p865.view.controls.CustomView.Point;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

import org.apache.commons.io.FilenameUtils;

/**
 * Unchecked casts are needed where ContentHandler's container lists are treated as
 * ArrayList<ContainerBase> and where the missing-resource list is added as a raw List.
 */
@SuppressWarnings("unchecked")
public class DataHandler extends BaseHandler implements IContentHandlerDataSource
{
   /**
    * Maps each registered container's identifier to the container. It is cleared and refilled in
    * each full load, and when two containers share an identifier the one later in traversal order
    * replaces the earlier. createContainerWithIdentifier, loadTimelineBase and the command checks
    * all read it.
    */
   private HashMap<String, ContainerBase> _allContainers;
   /**
    * Root-level language container chosen by the last full load. It is null before a load gets
    * that far, when the user is not authenticated, or when the root has no language child. Style
    * colors, sharing text and the Q&A and polling URLs come from it.
    */
   private ContainerLanguage _languageContainer;
   /**
    * Metadata 15 value the current tree was filtered with; propertyChange compares the user's
    * current value against it to decide whether a reload is needed.
    */
   private String            _categoriesContentIsLoadedFor;
   
   /**
    * Settings key under which the project timestamp is persisted, so the value survives the reset
    * to 0 at the start of each load.
    */
   private static final String SettingsKeyTimestamp = "ProjectTimestamp"; 
   
   /**
    * Loads content at once without forcing a timeline rebuild, then subscribes to user changes,
    * project changes and the missing-resources collection.
    */
   public DataHandler()
   {
      super();
   
      _allContainers = new HashMap<>();
      loadContentAndUpdateTimeline(false);

      _model.getUser().addPropertyChangeListener(this);
      
      // loadContentAndUpdateTimeline has already re-added this listener on the project, so it is
      // removed first to avoid registering it twice.
      _model.getProject().removePropertyChangeListener(this);
      _model.getProject().addPropertyChangeListener(this);
      _model.getProject().getMissingResources().addListener(this);
   }

   @Override
   public void dispose()
   {
      // Unregisters the same three listeners the constructor added, before the base class releases
      // its own resources.
      _model.getUser().removePropertyChangeListener(this);
      
      _model.getProject().removePropertyChangeListener(this);
      _model.getProject().getMissingResources().removeListener(this);

      super.dispose();
   }

   /**
    * Rebuilds all loaded content, and when forceTimelineUpdate is set it also deletes and rewrites
    * this handler's timeline rows. Each early return leaves the project timestamp at 0, the
    * language container and category value null, and the style colors at 0.
    */
   private void loadContentAndUpdateTimeline(boolean forceTimelineUpdate)
   {
      // The timestamp is cleared with the listener detached, because a "timestamp" change event
      // would otherwise save the value and call this method again.
      _model.getProject().removePropertyChangeListener(this);
      _model.getProject().setTimestamp(0);
      _model.getProject().addPropertyChangeListener(this);

      _languageContainer = null;
      _categoriesContentIsLoadedFor = null;

      // Colors are reset first so that a load which stops early does not keep the previous
      // project's colors.
      Styles.setColor1(0);
      Styles.setColor2(0);
      
      // Nothing is loaded for a signed-out user.
      if (_model.getUser().getIsAuthenticated() == false)
         return;

      // With no data XML yet, the three project XML files are copied from the app assets, and the
      // timeline is rebuilt because this is fresh content.
      if (_model.getProject().getFilePathDataXML().exists() == false)
      {
         Globals.copyAssetToFile(_model.getProject().getFilePathDataXML(), getContext());
         Globals.copyAssetToFile(_model.getProject().getFilePathSystemXML(), getContext());
         Globals.copyAssetToFile(_model.getProject().getFilePathProjectXML(), getContext());

         forceTimelineUpdate = true;
      }

      // If the asset copy did not produce the data file, there is nothing to parse.
      if (_model.getProject().getFilePathDataXML().exists() == false)
         return;

      // The map pin icon lives in the files directory and is copied from assets only when it is
      // absent.
      File iconMapPin = new File(Globals.directoryFiles(), "icon_map_pin");

      if (iconMapPin.exists() == false)
         Globals.copyAssetToFile(iconMapPin, getContext());

      // While parsing the project directory, ContentHandler calls back into createContainerForType
      // to choose the class for each content type.
      ContentHandler contentHandler = new ContentHandler(this);
      ContainerRoot container = (ContainerRoot) contentHandler.loadProjectFromDirectory(_model.getProject().getDirectoryProject());

      if (container == null)
         return;

      // Timeline rows written by this handler are deleted and rewritten inside one transaction, so
      // readers never see a half-rebuilt timeline. The transaction is ended in the finally block
      // near the bottom of this method, also when the load fails.
      if (forceTimelineUpdate == true)
      {
         _database.beginTransaction();
         // Only rows whose delegate column holds this class's simple name are removed. New rows
         // below write the same value, so rows of other delegates stay.
         _database.remove("Timeline", "delegate='" + this.getClass().getSimpleName() + "'");
      }

      try
      {

      // Cleared here and refilled in the main loop below, so the map only holds containers of the
      // tree being built.
      _allContainers.clear();

      // Flat list of the containers beneath the root; the double cast through ArrayList<?> lets
      // the returned list be used as ContainerBase elements.
      ArrayList<ContainerBase> allContainers = (ArrayList<ContainerBase>) (ArrayList<?>) ContentHandler.getAllContainerFromParent(container, ContainerBase.class);

      // Metadata 15 holds a "###"-separated list that is matched against each container's
      // comma-separated categories.
      _categoriesContentIsLoadedFor = _model.getUser().getValueForMetadata(15);

      List<String> listUserCategories = null;

      if (_categoriesContentIsLoadedFor != null)
      {
         listUserCategories = Arrays.asList(TextUtils.split(_categoriesContentIsLoadedFor, "###"));
      }

      // Containers without categories always stay. A categorized container stays only if one of
      // its categories is in the user's list, and every categorized container is detached when the
      // user value is null. For example, the user value "A###B" keeps a container with "C,B" and
      // detaches one with "C". Detaching a container drops its whole subtree from the tree.
      for (int i = 0; i < allContainers.size(); i++)
      {
         ContainerBase contentContainer = allContainers.get(i);

         if (contentContainer.getCategoriesString() == null || contentContainer.getCategoriesString().length() == 0)
         {
            continue;
         }

         boolean isContentLoaded = false;

         if (_categoriesContentIsLoadedFor != null)
         {
            for (String categoryString : TextUtils.split(contentContainer.getCategoriesString(), ","))
            {
               if (listUserCategories.contains(categoryString))
               {
                  isContentLoaded = true;
                  break;
               }
            }
         }

         if (isContentLoaded == false)
         {
            contentContainer.getParent().getChildren().remove(contentContainer);
            contentContainer.setParent(null);
         }
      }

      // Every ContainerIPadHome still attached is detached from the tree, whatever its categories.
      for (ContainerBase contentContainer : allContainers)
      {
         if (contentContainer instanceof ContainerIPadHome && contentContainer.getParent() != null)
         {
            contentContainer.getParent().getChildren().remove(contentContainer);
            contentContainer.setParent(null);
         }
      }

      // Collected again so that containers inside detached subtrees are no longer processed or
      // registered.
      allContainers = (ArrayList<ContainerBase>) (ArrayList<?>) ContentHandler.getAllContainerFromParent(container, ContainerBase.class);

      // A speaker whose user identifier names another speaker is replaced by that speaker in its
      // parent's child list and dropped from the list. i is stepped back because the removal
      // shifts the next element into slot i. For example, a speaker S with user identifier "u1"
      // next to a speaker whose identifier is "u1" ends with S's slot holding the "u1" speaker.
      for (int i = 0; i < allContainers.size(); i++)
      {
         ContainerBase contentContainer = allContainers.get(i);

         if (contentContainer instanceof ContainerSpeaker)
         {
            ContainerSpeaker speakerContainer = (ContainerSpeaker) contentContainer;

            if (speakerContainer.getUserIdentifierString() == null || speakerContainer.getUserIdentifierString().length() <= 0)
               continue;

            for (ContainerBase contentContainerUser : allContainers)
            {
               if (contentContainerUser == contentContainer)
                  continue;

               if (contentContainerUser instanceof ContainerSpeaker == false)
                  continue;

               if (contentContainerUser.getIdentifier().equals(speakerContainer.getUserIdentifierString()))
               {
                  int index = speakerContainer.getParent().getChildren().indexOf(speakerContainer);
                  speakerContainer.getParent().getChildren().set(index, contentContainerUser);
                  allContainers.remove(contentContainer);
                  i--;
                  break;
               }
            }

            // A speaker that found no match is still in the list and takes its user identifier as
            // its own identifier, so sessions can later find it by that value.
            if (allContainers.contains(contentContainer) == true)
               speakerContainer.setIdentifier(speakerContainer.getUserIdentifierString());
         }
      }

      // Keyed by resource hash so that a file used by several containers is listed once.
      HashMap<Object, ContentResource> missingXResources = new HashMap<>();
      // All date attributes use this pattern with no time zone set, so they are read in the
      // device's default zone; Locale.US keeps parsing independent of the device locale.
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

      // Language code from the app's resources, compared below with each root-level language
      // container's two-digit ISO code.
      String languageCode = this.getContext().getResources().getString(R.string.LanguageCode);

      ContainerChatbot containerChatbot = null;

      for (int i = 0; i < allContainers.size(); i++)
      {
         ContainerBase contentContainer = allContainers.get(i);

         // Initialization runs before the container is put into the map, so initializeContainer
         // only finds containers registered earlier in this loop.
         initializeContainerAll(contentContainer);

         _allContainers.put(contentContainer.getIdentifier(), contentContainer);

         for (ContentProperty property : contentContainer.getProperties())
         {
            if (property instanceof ContentResource == false)
               continue;

            ContentResource resource = (ContentResource) property;
            // The resource value is turned from a file name into a path in the files directory
            // with the extension removed; for example, "photo.png" becomes <files dir>/photo.
            // observableCollectionDidRemoveObject later reads this path.
            File file = new File(Globals.directoryFiles(), FilenameUtils.removeExtension(resource.getValue()));
            resource.setValue(file.getPath());

            // A bundled asset with the same name is tried before the file is counted as missing.
            if (file.exists() == false)
               Globals.copyAssetToFile(file, getContext());

            // Files that are still missing are recorded once per hash, and only when their size is
            // above zero.
            if (file.exists() == false)
            {
               if (missingXResources.containsKey(resource.getHash()) == false)
               {
                  if (resource.getSize() > 0)
                  {
                     missingXResources.put(resource.getHash(), resource);
                  }
               }
            }
         }

         if (contentContainer.getColorPreviewString() != null)
            contentContainer.setColorPreview(convertStringToColor(contentContainer.getColorPreviewString()));

         // This is an exact-class match, so only plain ContainerTimelineBase instances, not
         // subclasses, are hidden and given their timeline date, icon and image.
         if (contentContainer.getClass() == ContainerTimelineBase.class)
         {
            contentContainer.setIsHidden(true);

            ContainerTimelineBase timelineContainer = (ContainerTimelineBase) contentContainer;

            try
            {
               // A "yyyy-MM-dd HH:mm" string becomes seconds since the epoch, with milliseconds
               // divided by 1000 and truncated to int. A missing or unparsable string leaves the
               // date unchanged, and a date that is not above 0 gets no timeline row.
               Date date = simpleDateFormat.parse(timelineContainer.getTimelineDateShowString());
               timelineContainer.setTimelineDateShow((int) (date.getTime() / 1000));
            }
            catch (Exception e)
            {

            }

            timelineContainer.setTimelineResourceIcon((ContentResource) timelineContainer.getPropertyWithName("TimelineIconFileHash"));
            timelineContainer.setTimelineResourceImage((ContentResource) timelineContainer.getPropertyWithName("TimelineImageFileHash"));

            // Rows are written only during a forced rebuild, inside the transaction opened above,
            // and only when the parent is a typed container. containerClass stores the parent's
            // simple class name.
            if (timelineContainer.getTimelineDateShow() > 0 && forceTimelineUpdate == true)
            {
               ContainerBase parentContainer = (ContainerBase) contentContainer.getParent();

               if (parentContainer.getClass() != ContainerBase.class)
               {
                  ContentValues cv = new ContentValues();
                  cv.put("delegate", this.getClass().getSimpleName());
                  cv.put("identifier", contentContainer.getIdentifier());
                  cv.put("containerClass", parentContainer.getClass().getSimpleName());
                  cv.put("dateShow", timelineContainer.getTimelineDateShow());

                  _database.save("Timeline", cv);
               }
            }
         }

         if (contentContainer instanceof ContainerMap)
         {
            ContainerMap mapContainer = (ContainerMap) contentContainer;
            // Map strings become a pin point and two corner coordinates; null or wrongly split
            // strings give (0,0) or zero coordinates.
            mapContainer.setPinCenter(convertStringToPoint(mapContainer.getPinCenterString()));
            mapContainer.setCoordinateUpperLeft(convertStringToCoordinate(mapContainer.getUpperLeftCornerCoordinateString()));
            mapContainer.setCoordinateLowerRight(convertStringToCoordinate(mapContainer.getLowerRightCornerCoordinateString()));
         }

         if (contentContainer instanceof ContainerWebsite)
         {
            ContainerWebsite websiteContainer = (ContainerWebsite) contentContainer;

            if (websiteContainer.getPath() != null)
            {
               if (websiteContainer.getPath().startsWith("http") == false)
                  websiteContainer.setPath("http://" + websiteContainer.getPath());
            }
         }

         if (contentContainer instanceof ContainerRecommendationsTile)
         {
            ContainerRecommendationsTile recommendation = (ContainerRecommendationsTile) contentContainer;

            // Only the exact string "1" marks a tile as popular; null or any other value gives
            // false.
            recommendation.setPopular("1".equals(recommendation.getIsPopularString()));

            try
            {
               // Both dates share one try, so when valid-from fails to parse, valid-to is not set
               // either. Null strings give null dates.
               recommendation.setValidFrom(recommendation.getValidFromString() != null ? simpleDateFormat.parse(recommendation.getValidFromString()) : null);
               recommendation.setValidTo(recommendation.getValidToString() != null ? simpleDateFormat.parse(recommendation.getValidToString()) : null);
            }
            catch (Exception e)
            {

            }
         }

         if (contentContainer instanceof ContainerSession)
         {
            ContainerSession session = (ContainerSession) contentContainer;

            try
            {
               // Start and end dates are parsed only when present; if the start fails to parse,
               // the end is skipped.
               if (session.getStartsOnString() != null)
                  session.setStartsOn(simpleDateFormat.parse(session.getStartsOnString()));

               if (session.getEndsOnString() != null)
                  session.setEndsOn(simpleDateFormat.parse(session.getEndsOnString()));
            }
            catch (Exception e)
            {

            }

            if (session.getSpeakerIdentifiersString() != null)
            {
               // Each comma-separated speaker identifier is compared as-is, without trimming,
               // against speaker identifiers, including those replaced by user identifiers above.
               // The first match is linked both ways, session to speaker and speaker to session,
               // and either list is created on first use. Identifiers with no match are skipped.
               for (String speakerIdentifier : session.getSpeakerIdentifiersString().split(","))
               {
                  for (ContainerBase contentContainerUser : allContainers)
                  {
                     if (contentContainerUser instanceof ContainerSpeaker == false)
                        continue;

                     ContainerSpeaker speaker = (ContainerSpeaker) contentContainerUser;

                     if (speaker.getIdentifier().equals(speakerIdentifier))
                     {
                        if (session.getSpeakers() == null)
                           session.setSpeakers(new ArrayList<>());

                        if (speaker.getSessions() == null)
                           speaker.setSessions(new ArrayList<>());

                        session.getSpeakers().add(speaker);
                        speaker.getSessions().add(session);
                        break;
                     }
                  }
               }
            }
         }
         else if (contentContainer instanceof ContainerBeacon)
         {
            ContainerBeacon beaconContainer = (ContainerBeacon) contentContainer;
            // Null or empty minor and major values give 0; a non-numeric value makes
            // Integer.parseInt throw out of this method through the finally block.
            beaconContainer.setMinor(convertStringToInt(beaconContainer.getMinorString()));
            beaconContainer.setMajor(convertStringToInt(beaconContainer.getMajorString()));

            // Beacons and their parents are hidden from display.
            beaconContainer.setIsHidden(true);
            ((ContainerBase) beaconContainer.getParent()).setIsHidden(true);
         }
         else if (contentContainer instanceof ContainerLink)
         {
            ContainerLink containerLink = (ContainerLink) contentContainer;
            
            // Reserved names in braces select a built-in action, and names starting with "http"
            // become Website. Any other name is looked up among all containers by link name or
            // identifier. With no match the type stays Unknown, and canSelectContainer and
            // selectContainer resolve it again at selection time.
            containerLink.setType(ContainerLink.Types.Unknown);
            
            if (containerLink.getTargetName() != null)
            {
               if (containerLink.getTargetName().equals("{logout}"))
                  containerLink.setType(ContainerLink.Types.Logout);
               
               else if (containerLink.getTargetName().equals("{qrcode}"))
                  containerLink.setType(ContainerLink.Types.QRCode);

               else if (containerLink.getTargetName().equals("{agenda}"))
                  containerLink.setType(ContainerLink.Types.Agenda);

               else if (containerLink.getTargetName().equals("{contacts}"))
                  containerLink.setType(ContainerLink.Types.Contacts);

               else if (containerLink.getTargetName().equals("{profile}"))
                  containerLink.setType(ContainerLink.Types.Profile);

               else if (containerLink.getTargetName().equals("{moments}"))
                  containerLink.setType(ContainerLink.Types.Moments);

               else if (containerLink.getTargetName().equals("{messages}"))
                  containerLink.setType(ContainerLink.Types.Inbox);

               else if (containerLink.getTargetName().startsWith("http"))
                  containerLink.setType(ContainerLink.Types.Website);

               else for (ContainerBase contentContainerTmp : allContainers)
               {
                  // The first container whose link name or identifier equals the target name,
                  // compared case-sensitively, becomes the target.
                  if (   (contentContainerTmp.getLinkName() != null && contentContainerTmp.getLinkName().equals(containerLink.getTargetName()))
                      || contentContainerTmp.getIdentifier().equals(containerLink.getTargetName()))
                  {
                     containerLink.setType(ContainerLink.Types.Container);
                     containerLink.setTarget(contentContainerTmp);
                     break;
                  }
               }
            }
         }
         else if (contentContainer instanceof ContainerAgreement)
         {            
            ContainerAgreement agreement = (ContainerAgreement) contentContainer;
            
            // The metadata id is applied only when the string parses to a number above 0; "0",
            // negative values and non-numbers leave it unset.
            if (agreement.getMetadataIdString() != null && agreement.getMetadataIdString().length() > 0)
            {
               Integer integer = 0;
               
               try { integer = Integer.valueOf(agreement.getMetadataIdString()); } catch (NumberFormatException e) { }
               if (integer > 0) agreement.setMetadataId(integer);
            }
         }
         else if (contentContainer instanceof ContainerChatbot)
         {
            // The chatbot is taken out of the visible tree but kept in a variable and handed to
            // the model after the loop; with several chatbots the last one wins.
            containerChatbot = (ContainerChatbot) contentContainer;
            containerChatbot.getParent().getChildren().remove(containerChatbot.getParent().getChildren().indexOf(containerChatbot));
            containerChatbot.setParent(null);
         }
         else if (contentContainer instanceof ContainerChatbotConversation)
         {
            ContainerChatbotConversation containerChatbotConversation = (ContainerChatbotConversation) contentContainer;
            // These flags are true only for the exact string "1". The two trigger dates follow the
            // same shared-try rule as the recommendation dates.
            containerChatbotConversation.setIsMultiple("1".equals(containerChatbotConversation.getIsMultipleString()));
            containerChatbotConversation.setIsLinkedOnly("1".equals(containerChatbotConversation.getIsLinkedOnlyString()));

            try
            {
               containerChatbotConversation.setTriggeredAfter(containerChatbotConversation.getTriggeredAfterString() != null ? simpleDateFormat.parse(containerChatbotConversation.getTriggeredAfterString()) : null);
               containerChatbotConversation.setTriggeredUntil(containerChatbotConversation.getTriggeredUntilString() != null ? simpleDateFormat.parse(containerChatbotConversation.getTriggeredUntilString()) : null);
            }
            catch (Exception e)
            {

            }
         }
         else if (contentContainer instanceof ContainerRating)
         {
            ContainerRating rating = (ContainerRating) contentContainer;

            if (rating.getRecommendationsNames() != null)
            {
               List<ContainerRecommendationsTile> recommendations = new ArrayList<>();

               // Each comma-separated name is matched case-insensitively to the first
               // recommendation tile whose link name or identifier equals it. The list is set only
               // when at least one name matched, so a string with no matches leaves the rating's
               // recommendations untouched.
               for (String recommendationName : rating.getRecommendationsNames().split(","))
               {
                  for (ContainerBase contentContainerRecommendations : allContainers)
                  {
                     if (contentContainerRecommendations instanceof ContainerRecommendationsTile)
                     {
                        if (recommendationName.equalsIgnoreCase(contentContainerRecommendations.getLinkName()) || recommendationName.equalsIgnoreCase(contentContainerRecommendations.getIdentifier()))
                        {
                           recommendations.add((ContainerRecommendationsTile)contentContainerRecommendations);
                           break;
                        }
                     }
                  }
               }

               if (recommendations.size() > 0)
                  rating.setRecommendations(recommendations);
            }
         }
         else if (contentContainer.getClass() == ContainerBase.class)
         {
            // Plain ContainerBase instances come from createContainerForType's fallback for
            // unknown types, and they are hidden.
            contentContainer.setIsHidden(true);
         }
      }

      ArrayList<ContentResource> missingXResourcesInArrayList = new ArrayList<>(missingXResources.values());

      // Missing resources are ordered by ascending size, smallest first. Equal sizes compare as 0,
      // and Collections.sort is stable, so their relative order is kept.
      if (missingXResourcesInArrayList.size() > 0)
      {
         Collections.sort(missingXResourcesInArrayList, new Comparator<ContentResource>()
         {
            @Override
            public int compare(ContentResource lhs, ContentResource rhs)
            {
               if (lhs.getSize() == rhs.getSize())
                  return 0;

               else if (lhs.getSize() < rhs.getSize())
                  return -1;

               else
                  return 1;
            }
         });
      }

      // The project's list is replaced as a whole, so resources now present on disk drop out of
      // it.
      _model.getProject().getMissingResources().clear();
      _model.getProject().getMissingResources().addAll((List)missingXResourcesInArrayList);

      // Each opened container above index 0 whose content type is set is passed to popTo. The loop
      // bound is re-read on every pass, so it follows the stack as entries are removed.
      for (int i = 0; i < _model.getOpenedContainers().size() - 1; i++)
      {
         ContainerBase contentContainer = _model.getOpenedContainers().get(i + 1);

         if (contentContainer.getContentType() != null)
            _model.getOpenedContainers().popTo(contentContainer);
      }
      
      if (container.getChildren().size() > 0)
      {
         // Among the root's direct children, the first language container is taken and then
         // replaced by any one whose ISO code equals the app's language code. For example,
         // children "en" and "de" with app code "de" select "de"; with app code "fr" the first
         // one, "en", stays.
         for (int i = 0; i < container.getChildren().size(); i++)
         {
            ContainerBase contentContainer = (ContainerBase) container.getChildren().get(i);

            if (contentContainer instanceof ContainerLanguage)
            {
               if (_languageContainer == null)
                  _languageContainer = (ContainerLanguage) contentContainer;

               else if (languageCode.equals(((ContainerLanguage)contentContainer).getTwoDigitISOCode()))
                  _languageContainer = (ContainerLanguage) contentContainer;
            }
         }
      }

      if (_languageContainer != null)
      {
         // The language's two color strings set the global style colors; a null string or one with
         // fewer than three parts gives 0.
         Styles.setColor1(convertStringToColor(_languageContainer.getColor1String()));
         Styles.setColor2(convertStringToColor(_languageContainer.getColor2String()));
      }

      // The identifier is taken only when a language container is a direct child of the root.
      if (_languageContainer != null)
         _model.getContainerContent().setIdentifier(_languageContainer.getIdentifier());
      // The chosen language's content type, title, children and properties are copied onto the
      // model's shared content container; with no language container nothing is copied.
      copyFromSourceContainerToTargetContainer(_languageContainer, _model.getContainerContent());

      // Set even when no chatbot was found, which clears a chatbot left from an earlier load.
      _model.setContainerChatbot(containerChatbot);
      }
      finally
      {
         // The transaction opened for a forced rebuild is ended whether or not the load threw.
         if (forceTimelineUpdate == true)
            _database.endTransaction();
      }

      // The saved timestamp is restored with the listener detached, so setting it does not save it
      // again and restart the load. A non-numeric saved value makes Integer.valueOf throw.
      _model.getProject().removePropertyChangeListener(this);
      String savedTimestamp = baseHandlerSettingsLoad(SettingsKeyTimestamp);

      int timestamp = 0;

      if (savedTimestamp != null)
         timestamp = Integer.valueOf(savedTimestamp);

      _model.getProject().setTimestamp(timestamp);
      _model.getProject().addPropertyChangeListener(this);
   }

   /**
    * Copies content type, title, children, preview color, type specific values and properties
    * from the source container to the target container; target properties with the same name are replaced
    * @param sourceContainer The source container
    * @param targetContainer The target container
    */
   private void copyFromSourceContainerToTargetContainer(ContainerBase sourceContainer, ContainerBase targetContainer)
   {
      if (sourceContainer == null || targetContainer == null)
         return;

      targetContainer.setContentType(sourceContainer.getContentType());
      targetContainer.setTitle(sourceContainer.getTitle());
      targetContainer.setChildren(sourceContainer.getChildren());
      targetContainer.setColorPreview(sourceContainer.getColorPreview());

      if (targetContainer instanceof ContainerSpeaker && sourceContainer instanceof ContainerSpeaker)
      {
         ContainerSpeaker sessionContainerSource = (ContainerSpeaker) sourceContainer;
         ContainerSpeaker sessionContainerTarget = (ContainerSpeaker) targetContainer;

         sessionContainerTarget.setSessions(sessionContainerSource.getSessions());
         sessionContainerTarget.setUserId(sessionContainerSource.getUserId());
      }

      if (targetContainer instanceof ContainerSession && sourceContainer instanceof ContainerSession)
      {
         ContainerSession sessionContainerSource = (ContainerSession) sourceContainer;
         ContainerSession sessionContainerTarget = (ContainerSession) targetContainer;

         sessionContainerTarget.setStartsOn(sessionContainerSource.getStartsOn());
         sessionContainerTarget.setEndsOn(sessionContainerSource.getEndsOn());
         sessionContainerTarget.setSpeakers(sessionContainerSource.getSpeakers());
      }
      
      if (targetContainer instanceof ContainerTimelineBase && sourceContainer instanceof ContainerTimelineBase)
      {
         ContainerTimelineBase sessionContainerSource = (ContainerTimelineBase) sourceContainer;
         ContainerTimelineBase sessionContainerTarget = (ContainerTimelineBase) targetContainer;

         // Timeline values are copied only when the source has them, so a second copy from a
         // source without a date or resources keeps what the first copy set.
         if (sessionContainerSource.getTimelineDateShow() != 0)           sessionContainerTarget.setTimelineDateShow(sessionContainerSource.getTimelineDateShow());
         if (sessionContainerSource.getTimelineResourceIcon() != null)    sessionContainerTarget.setTimelineResourceIcon(sessionContainerSource.getTimelineResourceIcon());
         if (sessionContainerSource.getTimelineResourceImage() != null)    sessionContainerTarget.setTimelineResourceImage(sessionContainerSource.getTimelineResourceImage());
      }
      
      // For each source property, the first target property with the same name is removed and the
      // source property is appended. For example, target [A1, B1] and source [B2, C2] give [A1,
      // B2, C2].
      ArrayList<ContentProperty> targetProperties = new ArrayList<>(targetContainer.getProperties());

      for (ContentProperty propertySource : sourceContainer.getProperties())
      {
         for (int i = 0; i < targetProperties.size(); i++)
         {
            if (targetProperties.get(i).getName().equals(propertySource.getName()))
            {
               targetProperties.remove(i);
               break;
            }
         }

         targetProperties.add(propertySource);
      }

      targetContainer.setProperties(targetProperties);
   }

   /**
    * Parses "R,G,B" with alpha 255, or "A,R,G,B"; for example, "255,0,0" gives opaque red and
    * "128,0,0,255" gives half-transparent blue. Null or fewer than three parts return 0, and more
    * than four parts use the first three as R, G and B with alpha 255. A part that is not an
    * integer throws NumberFormatException.
    */
   protected int convertStringToColor(String stringColor)
   {
      int color = 0;

      if (stringColor != null)
      {
         String[] arrayColor = stringColor.split(",");

         if (arrayColor != null && arrayColor.length >= 3)
         {
            int A = 0;
            int R = 0;
            int G = 0;
            int B = 0;

            if (arrayColor.length == 4)
            {
               A = Integer.parseInt(arrayColor[0]);
               R = Integer.parseInt(arrayColor[1]);
               G = Integer.parseInt(arrayColor[2]);
               B = Integer.parseInt(arrayColor[3]);
            }
            else
            {
               A = 255;
               R = Integer.parseInt(arrayColor[0]);
               G = Integer.parseInt(arrayColor[1]);
               B = Integer.parseInt(arrayColor[2]);
            }

            color = Color.argb(A, R, G, B);
         }
      }

      return color;
   }
   
   /**
    * Null and empty strings give 0; anything else goes through Integer.parseInt and throws if it
    * is not an integer.
    */
   private Integer convertStringToInt(String stringValue)
   {
      Integer returnValue = 0;

      if (stringValue != null)
      {
         if (stringValue.length() != 0)
            returnValue = Integer.parseInt(stringValue);
      }

      return returnValue;
   }
   
   /**
    * A comma decimal separator is accepted by turning it into a dot, so "1,5" gives 1.5. Null
    * gives 0, and other non-numbers throw.
    */
   private float convertStringToFloat(String stringValue)
   {
      float returnValue = 0;

      if (stringValue != null)
      {
         returnValue = Float.parseFloat(stringValue.replace(",", "."));
      }

      return returnValue;
   }

   /**
    * Dots are turned into commas before splitting, and only input with exactly two parts is used,
    * truncated toward zero. For example, "10,20" gives (10,20), while null, one part, or a decimal
    * point that creates a third part gives (0,0).
    */
   private Point convertStringToPoint(String stringPoint)
   {
      int x = 0;
      int y = 0;

      if (stringPoint == null)
         return new Point(x, y);
      
      String[] arrayXY = stringPoint.replace(".", ",").split(",");

      if (arrayXY == null || arrayXY.length != 2)
         return new Point(x, y);
      
      x = (int) convertStringToFloat(arrayXY[0]);
      y = (int) convertStringToFloat(arrayXY[1]);

      return new Point(x, y);
   }
   
   private Coordinate convertStringToCoordinate(String stringCoordinate)
   {
      // Coordinate is an inner class of ContainerMap, so a throwaway ContainerMap instance is
      // needed to construct it.
      Coordinate coordinate = (new ContainerMap()).new Coordinate();
      double lat = 0;
      double lng = 0;
      
      coordinate.setLatitude(0);
      coordinate.setLongitude(0);

      if (stringCoordinate == null)
         return coordinate;

      // The comma separates latitude from longitude, so decimals must use dots. For example,
      // "12.5,3.25" gives latitude 12.5 and longitude 3.25, parsed as float and widened to double.
      // Any other part count leaves both at 0.
      String[] arrayLatLng = stringCoordinate.split(",");

      if (arrayLatLng == null || arrayLatLng.length != 2)
         return coordinate;
      
      lat = convertStringToFloat(arrayLatLng[0]);
      lng = convertStringToFloat(arrayLatLng[1]);

      coordinate.setLatitude(lat);
      coordinate.setLongitude(lng);
      
      return coordinate;
   } 

   /**
    * Fills a timeline entry from the registered container that has the same identifier. When that
    * registered container is a plain ContainerTimelineBase, its own values are copied first and
    * then its parent's; otherwise only the registered container is copied. A null or unknown
    * identifier, or the registered instance itself, is left unchanged.
    */
   private void loadTimelineBase(ContainerTimelineBase timelineContainer)
   {
      if (timelineContainer.getIdentifier() == null)
         return;
      
      ContainerBase timelineBaseSource = _allContainers.get(timelineContainer.getIdentifier());
      
      if (timelineBaseSource == null)
         return;
      
      if (timelineBaseSource == timelineContainer) 
         return;
      
      ContainerBase parentSource = timelineBaseSource;
      
      if (timelineBaseSource.getClass() == ContainerTimelineBase.class)
         parentSource = (ContainerBase) timelineBaseSource.getParent();
      
      // Copying the parent second lets its content type, title, children and same-named properties
      // override those taken from the timeline base.
      if (timelineBaseSource != parentSource)
         copyFromSourceContainerToTargetContainer(timelineBaseSource, timelineContainer);
         
      copyFromSourceContainerToTargetContainer(parentSource, timelineContainer);
   }
   
   private void unloadTimelineBase(ContainerTimelineBase container)
   {

   }
   
   /**
    * Only a users container without a title is filled, taking the title of the first
    * ContainerUsers the map yields. HashMap iteration order is unspecified, so with several such
    * containers the title used is not fixed.
    */
   private void loadUsers(ContainerUsers containerUsers)
   {
      if (containerUsers.getTitle() != null)
         return;
      
      for (ContainerBase container : _allContainers.values())
      {
         if (container instanceof ContainerUsers)
         {
            containerUsers.setTitle(container.getTitle());
            break;
         }
      }
   }

   private void unloadUsers(ContainerUsers containerUsers)
   {

   }
   
   private void loadHelp(ContainerHelp containerHelp)
   {
      // A registered help container keeps its own content; only other instances copy from the
      // first registered ContainerHelp found.
      if (_allContainers.values().contains(containerHelp) == true)
         return;
      
      for (ContainerBase container : _allContainers.values())
      {
         if (container instanceof ContainerHelp)
         {
            this.copyFromSourceContainerToTargetContainer(container, containerHelp);
            break;
         }
      }
   }

   private void unloadHelp(ContainerHelp containerHelp)
   {

   }
   
   private void loadTimeline(ContainerTimeline timelineContainer)
   {
      // Only a timeline without an identifier is filled from a registered ContainerTimeline. Its
      // own child list is saved and put back, because the copy overwrites children.
      if (timelineContainer.getIdentifier() != null)
         return;
      
      for (ContainerBase container : _allContainers.values())
      {
         if (container instanceof ContainerTimeline == false)
            continue;
         
         ContainerTimeline timeline = (ContainerTimeline) container;
         
         ArrayList<ContentContainer> children = timelineContainer.getChildren();
         this.copyFromSourceContainerToTargetContainer(timeline, timelineContainer);
         timelineContainer.setChildren(children);
         break;
      }
   }
   
   private void loadText(ContainerText textContainer)
   {
      // The displayed text is the "Text" property after textByReplacingPlaceholdersForContainer
      // has processed it, recomputed on every load.
      textContainer.setText(textByReplacingPlaceholdersForContainer(textContainer, "Text"));
   }

   /**
    * Moments containers take the children of the first registered ContainerMoments the map yields,
    * so moments views show the same child list.
    */
   @Override
   protected void initializeContainer(ContainerBase contentContainer)
   {
      super.initializeContainer(contentContainer);

      if (contentContainer instanceof ContainerMoments)
      {
         for (ContentContainer contentContainer2 : _allContainers.values())
         {
            if (contentContainer2 instanceof ContainerMoments)
            {
               contentContainer.setChildren(contentContainer2.getChildren());
               break;
            }
         }
      }
   }

   /**
    * Each container gets three separate RelayCommands with this handler as delegate.
    * relayCommandCanExecute and relayCommandExecute tell them apart by identity against the
    * container's getters.
    */
   @Override
   protected void loadContainer(ContainerBase contentContainer)
   {
      super.loadContainer(contentContainer);
      
      contentContainer.setCommandQAndA(new RelayCommand(contentContainer, this));
      contentContainer.setCommandPolling(new RelayCommand(contentContainer, this));
      contentContainer.setCommandMoments(new RelayCommand(contentContainer, this));
      
      if (_languageContainer != null)
         contentContainer.setSharingTextTwitter(_languageContainer.getSharingTextTwitter());
      
      // Timeline base loading sits outside the chain below, so a container can get both its
      // timeline fill and a type-specific load.
      if (contentContainer instanceof ContainerTimelineBase)
         loadTimelineBase((ContainerTimelineBase)contentContainer);

      if (contentContainer instanceof ContainerUsers)
         loadUsers((ContainerUsers)contentContainer);
      
      else if (contentContainer instanceof ContainerHelp)
         loadHelp((ContainerHelp)contentContainer);
      
      else if (contentContainer instanceof ContainerTimeline)
         loadTimeline((ContainerTimeline)contentContainer);
      
      else if (contentContainer instanceof ContainerText)
         loadText((ContainerText)contentContainer);
   }

   @Override
   protected void unloadContainer(ContainerBase contentContainer)
   {
      super.unloadContainer(contentContainer);

      // Disposes the three commands that loadContainer created for this container.
      this.commandDispose(contentContainer.getCommandQAndA());
      this.commandDispose(contentContainer.getCommandPolling());
      this.commandDispose(contentContainer.getCommandMoments());

      if (contentContainer instanceof ContainerTimelineBase)
         unloadTimelineBase((ContainerTimelineBase)contentContainer);

      if (contentContainer instanceof ContainerUsers)
         unloadUsers((ContainerUsers)contentContainer);
      
      else if (contentContainer instanceof ContainerHelp)
         unloadHelp((ContainerHelp)contentContainer);
   }

   @Override
   public boolean canSelectContainer(ContainerBase contentContainer)
   {
      // Phone entries need a number, a line-1 number reported by the device, and a number that
      // fully matches Patterns.PHONE.
      if (contentContainer instanceof ContainerPhone == true)
      {
         ContainerPhone phoneContainer = (ContainerPhone) contentContainer;
   
         if (phoneContainer.getNumber() == null)
            return false;
         
         TelephonyManager tMgr = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
         
         if (tMgr.getLine1Number() == null)
            return false;
         
         Matcher matcher = Patterns.PHONE.matcher(phoneContainer.getNumber());
         return matcher.matches();
      }
      else if (contentContainer instanceof ContainerGallery == true)
      {
         return false;
      }
      else if (contentContainer instanceof ContainerMap == true)
      {
         return true;
      }
      else if (contentContainer instanceof ContainerLink == true)
      {
         ContainerLink linkContainer = (ContainerLink) contentContainer;
         
         // QRCode, Agenda, Contacts, Profile, Logout and Website are always selectable.
         switch (linkContainer.getType())
         {
            case QRCode:
            case Agenda:
            case Contacts:
            case Profile:
            case Logout:
            
               break;
              
            // Moments and Inbox links follow their command's canExecute, and a missing command
            // makes the link unselectable.
            case Moments:
               
               if (contentContainer.getCommandMoments() == null)
                  return false;
               
               return contentContainer.getCommandMoments().canExecute(null);
               
            case Inbox:
               
               if (contentContainer.getCommandInbox() == null)
                  return false;
               
               return contentContainer.getCommandInbox().canExecute(null);
               
            case Website:
               
               break;
               
            // A resolved target is selectable exactly when the target itself is selectable.
            case Container:
      
               ContainerBase target = linkContainer.getTarget();
               return canSelectContainerAll(target);
               
            case Unknown:
               
               // An unresolved link is looked up again by name at selection time and is selectable
               // only when a container is found.
               if (linkContainer.getTargetName() == null)
                  return false;
               
               target = createContainerWithIdentifierAll(linkContainer.getTargetName());
               
               if (target == null)
                  return false;
               
               break;
               
            default:
               
               return false;
         }
         
         return true;
      }
      else if (contentContainer instanceof ContainerGallery == true)
      {
         return false;
      }
      else if (contentContainer instanceof ContainerLocation == true)
      {
         return true;
      }

      // These checks run after the if-else chain above. A website without a path, or a PDF whose
      // file is absent, is not rejected here but falls through to the final chain.
      if (contentContainer instanceof ContainerWebsite == true)
      {
         ContainerWebsite websiteContainer = (ContainerWebsite) contentContainer;
         
         if (websiteContainer.getPath() != null)
            return true;
      }

      if (contentContainer instanceof ContainerPDF == true)
      {
         ContainerPDF pdfContainer = (ContainerPDF) contentContainer;
         
         if (pdfContainer.getFilePathPDF() != null)
         {
            File file = new File(pdfContainer.getFilePathPDF());
            
            if (file.exists())
               return true;
         }
      }

      // Sessions need children, and subclasses of ContainerFolder (not ContainerFolder itself) and
      // scans are selectable. Registered containers need children, and any container that is
      // unregistered or has no identifier is selectable.
      if (contentContainer instanceof ContainerSession == true)
      {
         return contentContainer.getChildren().size() > 0;
      }
      else if (contentContainer instanceof ContainerFolder == true && contentContainer.getClass() != ContainerFolder.class)
      {
         return true;
      }
      else if (contentContainer instanceof ContainerScan == true)
      {
         return true;
      }
      else if (contentContainer.getIdentifier() != null && _allContainers.containsKey(contentContainer.getIdentifier()))
      {
         if (contentContainer.getChildren().size() > 0)
            return true;
      }
      else
      {
         return true;
      }

      return false;
   }

   @Override
   public boolean selectContainer(ContainerBase contentContainer)
   {
      if (contentContainer instanceof ContainerPhone == true)
      {
         ContainerPhone phoneContainer = (ContainerPhone) contentContainer;

         // ACTION_CALL places the call directly instead of opening the dialer.
         Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phoneContainer.getNumber(), null));
         MainActivity.getSharedActivity().startActivity(intent);
         
         return true;
      }
      else if (contentContainer instanceof ContainerPDF == true)
      {
         ContainerPDF pdfContainer = (ContainerPDF) contentContainer;

         File file = new File(pdfContainer.getFilePathPDF());

         // Open a copy with a .pdf extension from the cache directory
         file = new File(Globals.directoryCache(), file.getName() + ".pdf"); 
         
         // An existing copy in the cache is reused. It is named after the stored file with ".pdf"
         // appended, which gives viewer apps a file type to recognize.
         if (file.exists() == false)
            Globals.copy(new File(pdfContainer.getFilePathPDF()), file);

         if (file.exists() == true)
         {
            // The file is shared through the app's FileProvider, whose authority is the package
            // name plus ".provider", and the viewer gets read permission for that URI.
            Uri target = FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".provider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(target, "application/pdf");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try
            {
               MainActivity.getSharedActivity().startActivity(intent);
            }
            catch (ActivityNotFoundException e)
            {
               Toast.makeText(getContext(), R.string.NoAppForPDF, Toast.LENGTH_LONG).show();
            }

            // The PDF is pushed on the opened stack even when no viewer app was found. If the copy
            // failed nothing is opened, yet true is still returned.
            _model.getOpenedContainers().push(pdfContainer);
         }
            
         return true;
      }
      else if (contentContainer instanceof ContainerLink == true)
      {
         ContainerLink linkContainer = (ContainerLink) contentContainer;

         switch (linkContainer.getType())
         {
            case QRCode:
            case Agenda:
            case Contacts:
               
               // QR code, agenda and contacts links all open a new dashboard that differs only in
               // the tab shown first, and it opens only when the user's select command accepts it.
               ContainerDashboard dashboardContainer = new ContainerDashboard();
               
               initializeContainerAll(dashboardContainer);
   
               switch (linkContainer.getType())
               {
                  case QRCode:
                     
                     dashboardContainer.setTabVisibleAtStart(ContainerDashboard.Tabs.QRCode);
                     break;
   
                  case Agenda:
                     
                     dashboardContainer.setTabVisibleAtStart(ContainerDashboard.Tabs.Agenda);
                     break;
   
                  case Contacts:
                     
                     dashboardContainer.setTabVisibleAtStart(ContainerDashboard.Tabs.Contacts);
                     break;
                     
                  default:
                     
                     dashboardContainer.setTabVisibleAtStart(ContainerDashboard.Tabs.Default);
                     break;
               }
               
               if (_model.getUser().getCommandSelect() != null && _model.getUser().getCommandSelect().canExecute(dashboardContainer) == true)
                  _model.getUser().getCommandSelect().execute(dashboardContainer);
               
               break;

            case Profile:
               
               ContainerProfile profileContainer = new ContainerProfile();
               
               initializeContainerAll(profileContainer);
               
               if (_model.getUser().getCommandSelect() != null && _model.getUser().getCommandSelect().canExecute(profileContainer) == true)
                  _model.getUser().getCommandSelect().execute(profileContainer);
               
               break;

            case Logout:
               
               // A fresh profile container is initialized and loaded only to obtain its logout
               // command, which runs when it can execute.
               ContainerProfile logoutContainer = new ContainerProfile();
               
               initializeContainerAll(logoutContainer);
               loadContainerAll(logoutContainer);
               
               if (logoutContainer.getCommandLogout() != null && logoutContainer.getCommandLogout().canExecute(null) == true)
                  logoutContainer.getCommandLogout().execute(null);
               
               break;

            case Moments:
               
               // These commands are not null-checked here; canSelectContainer returns false for
               // Moments and Inbox links that have no command.
               contentContainer.getCommandMoments().execute(null);
               break;
               
            case Inbox:
               
               contentContainer.getCommandInbox().execute(null);
               break;
               
            case Website:
               
               Uri url = Uri.parse(linkContainer.getTargetName());
               Intent intent = new Intent(Intent.ACTION_VIEW);
               intent.setData(url);
               MainActivity.getSharedActivity().startActivity(intent);
               break;
               
            case Container:

               if (_model.getUser().getCommandSelect() != null && _model.getUser().getCommandSelect().canExecute(linkContainer.getTarget()))
                  _model.getUser().getCommandSelect().execute(linkContainer.getTarget());
               
               break;
               
            // Unknown links try three things in order: a container resolved by target name, then a
            // target set earlier, then opening the target name as a URI in another app.
            case Unknown:
               
               ContainerBase target = null;
               
               if (linkContainer.getTargetName() != null)
               {
                  target = createContainerWithIdentifierAll(linkContainer.getTargetName());
               
                  if (target != null && _model.getUser().getCommandSelect() != null && _model.getUser().getCommandSelect().canExecute(target) == true)
                  {
                     _model.getUser().getCommandSelect().execute(target);
                     return true;
                  }
               }
               
               target = linkContainer.getTarget();
               
               if (target != null)
               {
                  if (_model.getUser().getCommandSelect().canExecute(target) == false)
                     return false;
                  
                  _model.getUser().getCommandSelect().execute(target);
                  return true;
               }
               
               Uri uri = Uri.parse(linkContainer.getTargetName());
               Intent intentView = new Intent(Intent.ACTION_VIEW);
               intentView.setData(uri);
               MainActivity.getSharedActivity().startActivity(intentView);
               break;
               
            default:
               
               return false;
         }
         
         return true;
      }
      else if (contentContainer instanceof ContainerLocation == true)
      {
         ContainerLocation locationContainer = (ContainerLocation) contentContainer;
         Intent geoIntent = null;
         
         // With location data, a "lat,lng" maps query is formatted with Locale.US so the decimal
         // separator is a dot, for example q=12.500000,3.250000, since %f prints six decimals.
         // Without location data, the plain maps page opens.
         if (locationContainer.hasLocationInformation() == true)
            geoIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(String.format(Locale.US, "http://maps.google.com/maps?q=%f,%f", locationContainer.getLatitude(), locationContainer.getLongitude())));  
         else
            geoIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps"));

         try
         {
            MainActivity.getSharedActivity().startActivity(geoIntent);
         }
         catch (ActivityNotFoundException e)
         {
            Toast.makeText(getContext(), R.string.NoAppForMap, Toast.LENGTH_LONG).show();
         }
         
         return true;
      }

      // Any other container type goes to the base handler's selection.
      return super.selectContainer(contentContainer);
   }

   @Override
   protected ContainerBase createContainerWithIdentifier(String identifier)
   {
      // Looks up the exact identifier first, then the link name compared case-insensitively. With
      // several matching link names, the one returned depends on HashMap order, and null is
      // returned when nothing matches.
      if (_allContainers != null && _allContainers.containsKey(identifier) == true)
      {
         return _allContainers.get(identifier);
      }
      else
      {
         for (ContainerBase container : _allContainers.values())
         {
            if (container.getLinkName() != null && container.getLinkName().length() != 0)
            {
               if (container.getLinkName().equalsIgnoreCase(identifier))
                  return container;
            }
         }
      }

      return null;
   }

   @Override
   public boolean relayCommandCanExecute(RelayCommand relayCommand, Object parameter)
	{
      ContainerBase content = (ContainerBase) relayCommand.getObject();
      
		// Q&A and polling share one branch. Each is executable only when a language container
		// exists and supplies a non-empty URL for that command.
		if (relayCommand == content.getCommandQAndA() || relayCommand == content.getCommandPolling())
		{
		   if (_languageContainer == null)
		      return false;
		   
         String url = relayCommand == content.getCommandQAndA() ? _languageContainer.getUrlQuestions() : _languageContainer.getUrlPolling();

		   return url != null && url.length() > 0;
		}
      else if (relayCommand == ((ContainerBase) relayCommand.getObject()).getCommandMoments())
      {
         // Moments is not offered while a moments view is already on top; otherwise it is offered
         // only when the first ContainerMoments the map yields has children.
         if (_model.getOpenedContainers().peek() instanceof ContainerMoments)
            return false;
         
         for (ContentContainer contentContainer : _allContainers.values())
         {
            if (contentContainer instanceof ContainerMoments)
            {
               return contentContainer.getChildren().size() > 0;
            }
         }
         
         return false;
      }
		
		else
		{
			return super.relayCommandCanExecute(relayCommand, parameter);
		}
	}
	
   @Override
	public void relayCommandExecute(RelayCommand relayCommand, Object parameter)
   {
      // Base handling runs first; then Q&A and polling either reuse an opened website view or open
      // a new one.
      super.relayCommandExecute(relayCommand, parameter);
      
      ContainerBase content = (ContainerBase) relayCommand.getObject();
      
		if (relayCommand == content.getCommandQAndA() || relayCommand == content.getCommandPolling())
		{
		   String urlString = relayCommand == content.getCommandQAndA() ? _languageContainer.getUrlQuestions() : _languageContainer.getUrlPolling();
         
         // An opened website with exactly the same path is reused by popping back to it, unless it
         // is already on top.
         for (ContainerBase contentContainer : _model.getOpenedContainers())
         {
            if (contentContainer instanceof ContainerWebsite == true)
            {
               ContainerWebsite contentContainerWebsite = (ContainerWebsite) contentContainer;
               
               if (contentContainerWebsite.getPath() != null)
               {
                  if (urlString.equals(contentContainerWebsite.getPath()) == true)
                  {
                     if (_model.getOpenedContainers().peek() != contentContainer)
                        _model.getOpenedContainers().popTo(contentContainerWebsite);
                     
                     return;
                  }
               }
            }
         }
      
         // When no opened website matches, a new personalized website container titled for Q&A or
         // polling is pushed.
         ContainerWebsite websiteContainer = new ContainerWebsite();
   
         initializeContainerAll(websiteContainer);
         websiteContainer.setTitle(this.getContext().getString(relayCommand == content.getCommandQAndA() ? R.string.WebsiteTitleQAndA : R.string.WebsiteTitlePolling));
         websiteContainer.setIsPersonalized(true);
         websiteContainer.setPath(urlString);

         _model.getOpenedContainers().push(websiteContainer);
		}
		else if (relayCommand == ((ContainerBase) relayCommand.getObject()).getCommandMoments())
		{
         showContainerWithClass(ContainerMoments.class);
		}
   }
   
   @Override
   public void observableCollectionDidRemoveObject(ObservableCollection<Object> observableCollection, Object object)
   {
      super.observableCollectionDidRemoveObject(observableCollection, object);
      
      // When a resource leaves the missing list and its file now exists at its stored path, notify
      // is called with the property name for every matching-hash resource property of every
      // registered container. A file that is still absent produces no notification.
      if (observableCollection == _model.getProject().getMissingResources())
      {
         ContentResource contentResource = (ContentResource) object;
         
         File tmpFile = new File(contentResource.getValue());
         
         if (tmpFile.exists() == false)
            return;

         for (ContainerBase contentContainer : _allContainers.values())
         {
            for (ContentProperty property : contentContainer.getProperties())
            {
               if (property instanceof ContentResource == false)
                  continue;
               
               ContentResource cr = (ContentResource) property;
               
               if (cr.getHash().equals(contentResource.getHash()))
                  contentContainer.notify(cr.getName());
            }
         }
      }
   }

	@Override
   public ContentContainer createContainerForType(String type)
	{
	   // Some content type names map to classes whose names differ; for example, "GeoFencing"
	   // becomes ContainerBeacon, and both chatbot answer types share
	   // ContainerChatbotAnswerOption.
	   if (type.equals("Language"))
	   {
	      return new ContainerContent();
	   }
	   else if ("GeoFencing".equals(type))
      {
         return new ContainerBeacon();
      }
      else if ("Photobooth".equals(type))
      {
         return new ContainerMoments();
      }
      else if ("ChatbotMessageSurvey".equals(type))
      {
         return new ContainerChatbotMessage();
      }
      else if ("ChatbotAnswerSurvey".equals(type) || "ChatbotAnswerSeller".equals(type))
      {
         return new ContainerChatbotAnswerOption();
      }
      else if ("ChatbotAnswerQuestion".equals(type))
      {
         return new ContainerChatbotAnswerInput();
      }
	   
	   Class<?> _class = null;

	   try
	   {
	      // Other types are found by name: "Base" in ContainerBase's full class name is replaced
	      // by the type, so "Map" becomes ContainerMap in the same package.
	      _class = (Class<?>) Class.forName(ContainerBase.class.getName().replace("Base", type));
	   }
	   catch (Exception e)
	   {
	      
	   }

	   if (_class != null)
	   {
	      try
	      {
	         // A class that cannot be created, or that is not a ContainerBase, throws inside the
	         // try and falls through to a plain ContainerBase, which the load then hides.
	         return (ContainerBase) _class.newInstance();
	      }
	      catch (Exception e)
	      {

	      }
	   }

	   return new ContainerBase();
	}

   @Override
   public void propertyChange(PropertyChangeEvent event)
   {
      super.propertyChange(event);
      
      if (_model == null)
         return;
      
      if (event.getSource() == _model.getUser())
      {
         // A metadata change reloads only when metadata 15 differs from the value the tree was
         // filtered with, including a change between null and non-null.
         if (event.getPropertyName().equals("metadatas"))
         {
            String categoriesCurrent = _model.getUser().getValueForMetadata(15);
            
            if (categoriesCurrent == null && _categoriesContentIsLoadedFor == null) // no need to do anything
            {
               return;
            }
            else if (categoriesCurrent == null || _categoriesContentIsLoadedFor == null) // user has previously no or has currently no categories selected, so refresh project
            {
               
            }
            else if (categoriesCurrent.equals(_categoriesContentIsLoadedFor)) // user has selected same categories, so no need to refresh project
            {
               return;
            }
            
            loadContentAndUpdateTimeline(true);
         }
         else if (event.getPropertyName().equals("isAuthenticated"))
         {
            // Signing out triggers a reload, which clears the language container, the category
            // value and the colors, and stops before reading any files.
            if (_model.getUser().getIsAuthenticated() == false)
               loadContentAndUpdateTimeline(true);
         }
         else if (event.getPropertyName().equals("state"))
         {
            // Reaching the completed login state triggers a reload with a forced timeline rebuild.
            if (_model.getUser().getState() == ContainerLogin.StateCompleted)
            {
               loadContentAndUpdateTimeline(true);
            }
         }
      }
      else if (event.getSource() == _model.getProject()) 
      {
         // Timestamp events arrive only from changes made outside this class, since the load
         // writes the timestamp with the listener detached. Each one is saved to settings and
         // triggers a forced reload, which restores that saved value.
         if (event.getPropertyName().equals("timestamp") == true)
         {
            baseHandlerSettingsSave(SettingsKeyTimestamp, String.valueOf(_model.getProject().getTimestamp()));
            loadContentAndUpdateTimeline(true);
         }
      }
   }
}
