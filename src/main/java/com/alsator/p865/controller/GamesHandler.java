/*
 * Downloads game results into a local GameResults table, derives each user's points and rank from
 * it, and shows dialogs for badges the current user has newly raised. syncGames queues a
 * RequestGames when signed in, gamification is supported and none is pending; the answer replaces
 * the table, fills _badgesNew and stores the sync time in settings. Badge dialogs show one at a
 * time: closing one removes its game from _badgesNew and opens the next. Dashboards and badge
 * dialogs get an achievements command that pushes a ContainerArchievements listing up to three
 * users ranked above and below.
 */
package com.alsator.p865.controller;

import android.annotation.SuppressLint;
import android.content.ContentValues;

import com.alsator.p865.commands.RelayCommand;
import com.alsator.p865.globals.Games;
import com.alsator.p865.valueObjects.ContainerArchievements;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerDashboard;
import com.alsator.p865.valueObjects.ContainerProfile;
import com.alsator.p865.valueObjects.ContainerUser;
import com.alsator.p865.valueObjects.DialogBadge;
import com.alsator.p865.valueObjects.GameResult;
import com.alsator.p865.valueObjects.ObservableCollection;
import com.alsator.p865.valueObjects.RequestGames;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public class GamesHandler extends BaseHandlerLocation
{
    /**
     * Pending badges to announce, from game ordinal to badge ordinal; null or empty when none are
     * left. Entries are taken out by replacing the map with a copy.
     */
    private HashMap<Integer, Integer> _badgesNew;
    /**
     * Settings key whose value is the last sync time in seconds since the epoch, as a decimal
     * string.
     */
    public static final String SettingsKeyLastSync = "GamesLastSync";

    public GamesHandler()
    {
        // Listens to the model for dialog changes, to the user for sign-in changes and to
        // completed requests; dispose removes the same three listeners.
        _model.addPropertyChangeListener(this);
        _model.getUser().addPropertyChangeListener(this);
        _model.getCompletedRequests().addListener(this);
    }

    @Override
    public void dispose()
    {
        _model.removePropertyChangeListener(this);
        _model.getUser().removePropertyChangeListener(this);
        _model.getCompletedRequests().removeListener(this);

        super.dispose();
    }

    protected void syncGames(boolean background)
    {
        if (!_model.getUser().getIsAuthenticated())
        {
            return;
        }
        if (!_model.getProject().getSupportsGamification())
        {
            return;
        }

        // One pending RequestGames is enough, so a second is not queued.
        for (Object request : _model.getRequests())
        {
            if (request instanceof RequestGames)
            {
                return;
            }
        }

        // Foreground syncs, such as opening a profile, run at most once per five minutes: with a
        // last sync at 1000 and now 1200, the 200 seconds are under 300 and nothing is queued.
        // Background syncs skip this check, and a missing setting counts as 0.
        if (!background)
        {
            String value = baseHandlerSettingsLoad(SettingsKeyLastSync);
            int lastSync = (value == null ? 0 : Integer.parseInt(value));
            int timestamp = (int)(System.currentTimeMillis() / 1000);

            if (timestamp - lastSync < (5 * 60))
            {
                return;
            }
        }

        RequestGames request = new RequestGames();
        _model.getRequests().add(request);
    }

    private GamesResults loadGamesResultsWithDetailsForUser(ContainerUser user)
    {
        // Every user's rows are read, not just the given user's, since the totals of all users are
        // needed to rank them.
        ArrayList<ContentValues> resultRows = _database.select("GameResults");

        // Fill in details for specified user
        ArrayList<GameResult> userResults
                = new ArrayList<GameResult>(Arrays.asList(
                new GameResult(Games.games.GameWhitePaperReader),
                new GameResult(Games.games.GameAttentInPolls),
                new GameResult(Games.games.GameDiscoverBeacons),
                new GameResult(Games.games.GameShareContent),
                new GameResult(Games.games.GameCodebreaker)));

        // userId, points
        HashMap<Integer, Integer> resultsTotal = new HashMap<Integer, Integer>();
        // Each row holds one user and one game. Points are summed per user across all games, and
        // the given user's rows fill in the matching game's badge, points and count; a gameId
        // matches a game by its enum ordinal, and games with no row keep their defaults.
        for (ContentValues value : resultRows)
        {
            int userId = value.getAsInteger("userId");
            int pointsExisting = (resultsTotal.get(userId) == null ? 0 : resultsTotal.get(userId));
            int pointsTotal = pointsExisting + value.getAsInteger("points");
            resultsTotal.put(userId, pointsTotal);

            if (userId == user.getUserId())
            {
                int gameId = value.getAsInteger("gameId");
                for (GameResult result : userResults)
                {
                    if (result.getGame().ordinal() == gameId)
                    {
                        // The stored badge is an ordinal into the badges enum.
                        result.setBadge(Games.badges.values()[value.getAsInteger("badge")]);
                        result.setPoints(value.getAsInteger("points"));
                        result.setCount(value.getAsInteger("count"));

                        break;
                    }
                }
            }
        }

        // Total users with pr. total points
        HashMap<Integer, ArrayList<Integer>> usersPointsTotal = new HashMap<Integer, ArrayList<Integer>>();
        // Inverts the totals into a map from total to user ids so that users with equal points
        // share one rank, e.g. totals {1: 50, 2: 50, 3: 30} give {50: [1, 2], 30: [3]}.
        for (Integer userId : resultsTotal.keySet())
        {
            int pointsTotal = resultsTotal.get(userId);
            ArrayList<Integer> userIds = usersPointsTotal.get(pointsTotal);
            if (userIds == null)
            {
                userIds = new ArrayList<Integer>();
                usersPointsTotal.put(pointsTotal, userIds);
            }
            userIds.add(userId);
        }

        // Sorted points, highest first
        ArrayList<Integer> points = new ArrayList<Integer>(usersPointsTotal.keySet());
        Collections.sort(points, new Comparator<Integer>()
        {
            @Override
            public int compare(Integer lhs, Integer rhs)
            {
                // The reversed compare sorts the distinct totals highest first.
                return rhs.compareTo(lhs);
            }
        });

        int pointsTotal = (resultsTotal.get(user.getUserId()) == null ? 0 : resultsTotal.get(user.getUserId()));
        // Ranking is the index of the user's total among distinct totals, highest first. For
        // totals 50, 50, 30 and a user with 30, points is [50, 30], giving rank 2. A user with no
        // rows gets 0 points and, if no one has 0, the number of distinct totals.
        int ranking = (points.contains(pointsTotal) ? points.indexOf(pointsTotal) : points.size());
        user.setGameResults(userResults);
        // The stored ranking is one-based, so the highest total gives rank 1.
        user.setGameRanking(ranking + 1);
        user.setGamePoints(pointsTotal);
        // The number of users counts visible rows in the Users table, not only users that have
        // results.
        user.setGameNumberOfUsers(_database.rowCount("Users", "isVisible=1"));

        GamesResults results = new GamesResults();
        results.usersWithPoints = resultsTotal;
        results.pointsWithUsers = usersPointsTotal;
        results.sortedPoints = points;

        return results;
    }

    /**
     * Shows at most one badge dialog: it waits while any dialog is open and returns when nothing
     * is pending. Which pending game comes first follows HashMap iteration order.
     */
    private void showNextBadgeDialog()
    {
        if (_model.getDialog() != null)
        {
            return;
        }
        if (_badgesNew == null || _badgesNew.size() == 0)
        {
            return;
        }
        if (!_model.getProject().getSupportsGamification())
        {
            return;
        }

        Integer type = _badgesNew.keySet().iterator().next();
        // Both stored values are ordinals: the key picks the game and the value the badge level.
        GameResult result = new GameResult(Games.games.values()[type]);
        result.setBadge(Games.badges.values()[_badgesNew.get(type)]);

        DialogBadge dialog = new DialogBadge();
        dialog.setResult(result);

        _model.setDialog(dialog);
    }

    private void archievementsInitialize(ContainerArchievements container)
    {
        // The current user's results are recomputed first, so the ranking used below is current.
        GamesResults results = loadGamesResultsWithDetailsForUser(_model.getUser());

        // Ranking is one-based, so ranking minus 2 is the index of the next higher total and
        // ranking itself the index of the next lower one. For ranking 3, better users come from
        // index 1 walking up to 0, and worse users from index 3 walking down.
        ArrayList<ContainerUser> users = getUsersFromResults(results, _model.getUser().getGameRanking() - 2, -1);
        container.setUsersBetter(users);

        users = getUsersFromResults(results, _model.getUser().getGameRanking(), 1);
        container.setUsersWorse(users);
    }

    private ArrayList<ContainerUser> getUsersFromResults(GamesResults results, int startRankingIndex, int incrementor)
    {
        ArrayList<ContainerUser> users = new ArrayList<ContainerUser>();

        // Walks the distinct totals from the start index by the increment until it leaves the
        // list; a start of -1 for the top-ranked user, or past the end for the last, yields an
        // empty list.
        for (int i = startRankingIndex; i >= 0 && i < results.sortedPoints.size(); i += incrementor)
        {
            int points = results.sortedPoints.get(i);

            for (Integer UserId : results.pointsWithUsers.get(points))
            {
                ContainerUser user = new ContainerUser();
                user.setUserId(UserId);

                // Each user is initialized and loaded through its load command; one still without
                // a title is disposed and skipped, so it does not count toward the limit of three.
                BaseHandler.initializeContainerAll(user);
                if (user.getCommandLoad().canExecute(null))
                {
                    user.getCommandLoad().execute(null);
                }

                if (user.getTitle() == null)
                {
                    BaseHandler.disposeContainerAll(user);
                    continue;
                }

                user.setGamePoints(points);
                // indexOf finds the same index i, since the totals in sortedPoints are distinct.
                user.setGameRanking(results.sortedPoints.indexOf(points) + 1);

                users.add(user);

                // Three users at most: this break stops within one total and the outer one stops
                // walking further totals.
                if (users.size() >= 3)
                {
                    break;
                }
            }

            if (users.size() >= 3)
            {
                break;
            }
        }

        return users;
    }

    @Override
    public void loadContainer(ContainerBase container)
    {
        super.loadContainer(container);

        if (container instanceof ContainerDashboard)
        {
            ((ContainerDashboard)container).setCommandArchievements(new RelayCommand(container, this));
        }
        else if (container instanceof ContainerArchievements)
        {
            archievementsInitialize((ContainerArchievements)container);
        }
        else if (container instanceof ContainerProfile)
        {
            syncGames(false);
        }
        else if (container instanceof ContainerUser)
        {
            if (_model.getProject().getSupportsGamification())
            {
                // Only a user container on top of the opened stack gets its results computed; the
                // users built in getUsersFromResults are not pushed onto that stack.
                if (_model.getOpenedContainers().peek() == container)
                {
                    loadGamesResultsWithDetailsForUser((ContainerUser)container);
                }
            }
        }
        else if (container instanceof DialogBadge)
        {
            ((DialogBadge)container).setCommandArchievements(new RelayCommand(container, this));
        }
    }

    @Override
    public void unloadContainer(ContainerBase container)
    {
        super.unloadContainer(container);

        if (container instanceof ContainerDashboard)
        {
            // The achievements commands made in loadContainer are disposed on unload.
            commandDispose(((ContainerDashboard)container).getCommandArchievements());
        }
        else if (container instanceof DialogBadge)
        {
            commandDispose(((DialogBadge)container).getCommandArchievements());
        }
    }

    @Override
    public void applicationDidResume()
    {
        super.applicationDidResume();

        // Resume syncs in background mode, which skips the five-minute limit.
        syncGames(true);
    }

    @Override
    public boolean relayCommandCanExecute(RelayCommand command, Object parameter)
    {
        // The dashboard's achievements command follows the project's gamification support and the
        // badge dialog's is always enabled; any other command falls through to the base handler.
        if (command.getObject() instanceof ContainerDashboard)
        {
            ContainerDashboard container = (ContainerDashboard)command.getObject();
            if (command == container.getCommandArchievements())
            {
                return _model.getProject().getSupportsGamification();
            }
        }
        else if (command.getObject() instanceof DialogBadge)
        {
            DialogBadge container = (DialogBadge)command.getObject();
            if (command == container.getCommandArchievements())
            {
                return true;
            }
        }

        return super.relayCommandCanExecute(command, parameter);
    }

    @Override
    public void relayCommandExecute(RelayCommand command, Object parameter)
    {
        super.relayCommandExecute(command, parameter);

        if (command.getObject() instanceof ContainerDashboard)
        {
            ContainerDashboard container = (ContainerDashboard)command.getObject();
            if (command == container.getCommandArchievements())
            {
                ContainerArchievements archievements = new ContainerArchievements();
                initializeContainerAll(archievements);
                _model.getOpenedContainers().push(archievements);
            }
        }
        else if (command.getObject() instanceof DialogBadge)
        {
            DialogBadge dialog = (DialogBadge)command.getObject();
            if (command == dialog.getCommandArchievements())
            {
                _model.setDialog(null);
                // Achievements are pushed only when not already the top container, so a second
                // copy is not stacked.
                if ((_model.getOpenedContainers().peek() instanceof ContainerArchievements) == false)
                {
                    ContainerArchievements archievements = new ContainerArchievements();
                    initializeContainerAll(archievements);
                    _model.getOpenedContainers().push(archievements);
                }
            }
        }
    }

    @Override
    public void observableCollectionDidAddObject(ObservableCollection<Object> collection, Object object)
    {
        if (collection == _model.getCompletedRequests())
        {
            if (object instanceof RequestGames)
            {
                collection.remove(object);

                RequestGames request = (RequestGames)object;
                if (request.getResponse() != null)
                {
                    if (request.getResponse() instanceof RequestGames.ResponseGames)
                    {
                        RequestGames.ResponseGames response = (RequestGames.ResponseGames)request.getResponse();

                        // Determine badges
                        ArrayList<ContentValues> badgesExisting = _database.select("GameResults", "userId=" + _model.getUser().getUserId());

                        // The current user's old rows were read before the table is cleared, as
                        // the baseline for spotting raised badges; badges still pending from an
                        // earlier sync are dropped here.
                        HashMap<Integer, Integer> badgesNew = new HashMap<Integer, Integer>();
                        _badgesNew = null;

                        // The whole table is cleared even when the response has no results;
                        // inserting then runs in one transaction only when results exist.
                        _database.remove("GameResults");
                        if (response.getResults() != null &&
                                response.getResults().size() != 0)
                        {
                            _database.beginTransaction();

                            for (String userIdString : response.getResults().keySet())
                            {
                                // User badges and points for each game
                                HashMap<String, RequestGames.ResponseResult> results = response.getResults().get(userIdString);
                                if (results == null || results.size() == 0)
                                {
                                    continue;
                                }

                                // Result keys are strings, the user id outside and the game id
                                // inside, both parsed as integers; a null count, badge or points
                                // is stored as 0.
                                int userId = Integer.parseInt(userIdString);
                                for (String gameIdString : results.keySet())
                                {
                                    RequestGames.ResponseResult result = results.get(gameIdString);

                                    ContentValues values = new ContentValues();
                                    values.put("userId", userId);
                                    values.put("gameId", Integer.parseInt(gameIdString));
                                    values.put("count", (result.getCount() == null ? 0 : result.getCount()));
                                    values.put("badge", (result.getBadge() == null ? 0 : result.getBadge()));
                                    values.put("points", (result.getPoints() == null ? 0 : result.getPoints()));
                                    _database.save("GameResults", values);

                                    // Only the current user's rows are compared for badges.
                                    if (userId != _model.getUser().getUserId())
                                    {
                                        continue;
                                    }

                                    // Compare with old score
                                    for (ContentValues exist : badgesExisting)
                                    {
                                        // A badge counts as new only for a game that already had a
                                        // row and whose badge level rose, e.g. old badge 1 and new
                                        // 2; a game with no earlier row gives no dialog.
                                        if (exist.getAsInteger("gameId") == values.getAsInteger("gameId"))
                                        {
                                            // Compare badge level
                                            if (values.getAsInteger("badge") > exist.getAsInteger("badge"))
                                            {
                                                badgesNew.put(values.getAsInteger("gameId"), values.getAsInteger("badge"));
                                            }
                                        }
                                    }
                                }
                            }

                            _database.endTransaction();

                            // The first dialog starts only after the transaction ends; further
                            // ones follow as each is closed.
                            if (badgesNew.size() > 0)
                            {
                                _badgesNew = badgesNew;
                                showNextBadgeDialog();
                            }

                            // The sync time is saved only when results came back, so after an
                            // empty answer the next foreground sync is not held back by the
                            // five-minute limit.
                            String value = String.format("%d", (int)(System.currentTimeMillis() / 1000));
                            baseHandlerSettingsSave(SettingsKeyLastSync, value);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        super.propertyChange(event);

        if (_model == null)
        {
            return;
        }

        // Model events are not filtered by property name: any change whose old value is a badge
        // dialog counts as closing that dialog.
        if (event.getSource() == _model)
        {
            if (event.getOldValue() instanceof DialogBadge)
            {
                DialogBadge dialog = (DialogBadge)event.getOldValue();
                if (_badgesNew != null && _badgesNew.size() > 0)
                {
                    GameResult result = dialog.getResult();
                    Integer gameId = result.getGame().ordinal();

                    // The game leaves the pending set only if the dialog showed the badge still
                    // pending for it; the copy leaves earlier references to the map unchanged, and
                    // an emptied map becomes null.
                    Integer exist = _badgesNew.get(gameId);
                    if (exist != null && exist == dialog.getResult().getBadge().ordinal())
                    {
                        HashMap<Integer, Integer> badgesNew = new HashMap<Integer, Integer>(_badgesNew);
                        badgesNew.remove(gameId);
                        _badgesNew = (badgesNew.size() > 0 ? badgesNew : null);
                    }
                }
            }

            // Once the model's value goes null, the next pending badge is shown.
            if (event.getNewValue() == null)
            {
                showNextBadgeDialog();
            }
        }
        else if (event.getSource() == _model.getUser())
        {
            if (event.getPropertyName().equals("isAuthenticated"))
            {
                // Signing in starts a background sync; signing out clears all stored results.
                if (_model.getUser().getIsAuthenticated() == true)
                {
                    syncGames(true);
                }
                else
                {
                    _database.remove("GameResults");
                }
            }
        }
    }

    /**
     * Ranking data from loadGamesResultsWithDetailsForUser: totals by user id, user ids by total,
     * and the distinct totals highest first.
     */
    public class GamesResults
    {
        public HashMap<Integer, Integer> usersWithPoints;
        public HashMap<Integer, ArrayList<Integer>> pointsWithUsers;
        public ArrayList<Integer> sortedPoints;
    }
}
