/*
 * Builds the fixed catalogue of tournament systems and, for a chosen system, the ordered list of
 * settings entries it uses. getArrayList gives seven systems, each with a number from 0 to 6, a
 * nickname and a localized display string, and the nickname is the key that links the other
 * methods. setSettingsList takes one of those nicknames and refills a caller's RealmList with that
 * system's settings entries. getTournamentString maps a stored nickname back to its display
 * string, and getTournamentArray lays display strings out by number. No state is kept between
 * calls, and every list is rebuilt from string resources each time.
 */
package com.ralvotia.calcs

import android.content.Context
import com.ralvotia.R
import com.ralvotia.dbtables.RealmSettings
import com.ralvotia.dbtables.SettingStrings
import com.ralvotia.dbtables.TournamentSystem
import io.realm.RealmList

/**
 * Has no fields, since the instance methods need only a Context or their arguments;
 * setSettingsList sits in the companion object so it can be called without an instance.
 */
class Tournaments{

    /**
     * Returns a new list on each call, so callers may change it without affecting later calls. The
     * numbers run from 0 to 6 in list order, which getTournamentArray relies on when it uses them
     * as array indices.
     */
    fun getArrayList(context: Context): List<TournamentSystem> {

        val tournaments: ArrayList<TournamentSystem> = ArrayList()
        
        // The second argument is the nickname. setSettingsList switches on these same values and
        // getTournamentString compares RealmSettings.tournament against them, so renaming one here
        // breaks both lookups.
        tournaments.add(TournamentSystem(0, "withEli", context.getString(R.string.qualifications_and_elimination)))
        tournaments.add(TournamentSystem(1, "withInter", context.getString(R.string.withInter)))
        tournaments.add(TournamentSystem(2, "withGroupFinals", context.getString(R.string.withGroupFinals)))
        tournaments.add(TournamentSystem(3, "singleEli", context.getString(R.string.singleEli)))
        tournaments.add(TournamentSystem(4, "doubleEli", context.getString(R.string.doubleEli)))
        tournaments.add(TournamentSystem(5, "league", context.getString(R.string.league)))
        tournaments.add(TournamentSystem(6, "multiSport", context.getString(R.string.multiSport)))
        
        return tournaments
    }

    companion object {

        /**
         * Empties the given list, fills it in place and returns that same list rather than a copy.
         * Each entry is built from three strings: a key, a second value such as "int", "boolean"
         * or "time", and a localized label. If the list is managed by Realm, the clear and the
         * adds have to run inside a write transaction.
         */
        fun setSettingsList(context: Context, settingStrings: RealmList<SettingStrings>, which: String): RealmList<SettingStrings>  {

            // Clearing first means a repeated call, for example after the user switches systems,
            // replaces the old entries instead of appending to them.
            settingStrings.clear()

            when (which) {
                "withInter" -> {

                    // Sixteen entries, the largest set. It is the "withEli" set plus
                    // groupsInIntermediate and teamsInIntermediate, placed between isSecondLeg and
                    // teamsInFinals. The order of the adds is the order of the returned list.
                    settingStrings.add(SettingStrings("sport", "String", context.getString(R.string.name)))
                    settingStrings.add(SettingStrings("numberOfTeams", "int", context.getString(R.string.number_of_teams)))
                    settingStrings.add(SettingStrings("numberOfGroups", "groups", context.getString(R.string.number_of_groups)))
                    settingStrings.add(SettingStrings("isSecondLeg", "boolean", context.getString(R.string.play_second_leg)))
                    settingStrings.add(SettingStrings("groupsInIntermediate", "int", context.getString(R.string.groups_in_intermediate)))
                    settingStrings.add(SettingStrings("teamsInIntermediate", "int", context.getString(R.string.teams_in_intermediate)))
                    settingStrings.add(SettingStrings("teamsInFinals", "teamsInFinals", context.getString(R.string.number_of_teams_in_finals)))
                    settingStrings.add(SettingStrings("playedOutPlaces", "int", context.getString(R.string.played_out_places)))
                    settingStrings.add(SettingStrings("sets", "int", context.getString(R.string.number_of_sets)))
                    settingStrings.add(SettingStrings("pointsPer", "pointsPer", context.getString(R.string.points_for_win_draw_lose)))
                    settingStrings.add(SettingStrings("courts", "courts", context.getString(R.string.courts)))
                    settingStrings.add(SettingStrings("startDate", "time", context.getString(R.string.date_and_time)))
                    settingStrings.add(SettingStrings("playTime", "int", context.getString(R.string.playtime)))
                    settingStrings.add(SettingStrings("breakAfter", "int", context.getString(R.string.break_after_qualification)))
                    settingStrings.add(SettingStrings("refereeString", "String", context.getString(R.string.name_of_referee)))
                    settingStrings.add(SettingStrings("isTeamReferees", "boolean", context.getString(R.string.teams_provide_referees)))

                }
                "withEli" -> {

                    // Fourteen entries; this set differs from "withInter" only by leaving out the
                    // two intermediate-round settings.
                    settingStrings.add(SettingStrings("sport", "String", context.getString(R.string.name)))
                    settingStrings.add(SettingStrings("numberOfTeams", "int", context.getString(R.string.number_of_teams)))
                    settingStrings.add(SettingStrings("numberOfGroups", "groups", context.getString(R.string.number_of_groups)))
                    settingStrings.add(SettingStrings("isSecondLeg", "boolean", context.getString(R.string.play_second_leg)))
                    settingStrings.add(SettingStrings("teamsInFinals", "teamsInFinals", context.getString(R.string.number_of_teams_in_finals)))
                    settingStrings.add(SettingStrings("playedOutPlaces", "int", context.getString(R.string.played_out_places)))
                    settingStrings.add(SettingStrings("sets", "int", context.getString(R.string.number_of_sets)))
                    settingStrings.add(SettingStrings("pointsPer", "pointsPer", context.getString(R.string.points_for_win_draw_lose)))
                    settingStrings.add(SettingStrings("courts", "courts", context.getString(R.string.courts)))
                    settingStrings.add(SettingStrings("startDate", "time", context.getString(R.string.date_and_time)))
                    settingStrings.add(SettingStrings("playTime", "int", context.getString(R.string.playtime)))
                    settingStrings.add(SettingStrings("breakAfter", "int", context.getString(R.string.break_after_qualification)))
                    settingStrings.add(SettingStrings("refereeString", "String", context.getString(R.string.name_of_referee)))
                    settingStrings.add(SettingStrings("isTeamReferees", "boolean", context.getString(R.string.teams_provide_referees)))

                }
                "withGroupFinals" -> {

                    // Twelve entries; this set uses groupsInFinals where the two sets above have
                    // teamsInFinals and playedOutPlaces, and it has no isTeamReferees entry.
                    settingStrings.add(SettingStrings("sport", "String", context.getString(R.string.name)))
                    settingStrings.add(SettingStrings("numberOfTeams", "int", context.getString(R.string.number_of_teams)))
                    settingStrings.add(SettingStrings("numberOfGroups", "groups", context.getString(R.string.number_of_groups)))
                    settingStrings.add(SettingStrings("isSecondLeg", "boolean", context.getString(R.string.play_second_leg)))
                    settingStrings.add(SettingStrings("groupsInFinals", "int", context.getString(R.string.groups_in_finals)))
                    settingStrings.add(SettingStrings("sets", "int", context.getString(R.string.number_of_sets)))
                    settingStrings.add(SettingStrings("pointsPer", "pointsPer", context.getString(R.string.points_for_win_draw_lose)))
                    settingStrings.add(SettingStrings("courts", "courts", context.getString(R.string.courts)))
                    settingStrings.add(SettingStrings("startDate", "time", context.getString(R.string.date_and_time)))
                    settingStrings.add(SettingStrings("playTime", "int", context.getString(R.string.playtime)))
                    settingStrings.add(SettingStrings("breakAfter", "int", context.getString(R.string.break_after_qualification)))
                    settingStrings.add(SettingStrings("refereeString", "String", context.getString(R.string.name_of_referee)))


                }
                "singleEli" -> {

                    // Nine entries with no group, second-leg, breakAfter or isTeamReferees
                    // settings. It keeps playedOutPlaces, which "doubleEli" below does not.
                    settingStrings.add(SettingStrings("sport", "String", context.getString(R.string.name)))
                    settingStrings.add(SettingStrings("numberOfTeams", "int", context.getString(R.string.number_of_teams)))
                    settingStrings.add(SettingStrings("playedOutPlaces", "int", context.getString(R.string.played_out_places)))
                    settingStrings.add(SettingStrings("sets", "int",context.getString(R.string.number_of_sets)))
                    settingStrings.add(SettingStrings("pointsPer", "pointsPer", context.getString(R.string.points_for_win_draw_lose)))
                    settingStrings.add(SettingStrings("courts", "courts", context.getString(R.string.courts)))
                    settingStrings.add(SettingStrings("startDate", "time", context.getString(R.string.date_and_time)))
                    settingStrings.add(SettingStrings("playTime", "int", context.getString(R.string.playtime)))
                    settingStrings.add(SettingStrings("refereeString", "String", context.getString(R.string.name_of_referee)))


                }
                "doubleEli" -> {

                    // Eight entries: the "singleEli" set without playedOutPlaces.
                    settingStrings.add(SettingStrings("sport", "String", context.getString(R.string.name)))
                    settingStrings.add(SettingStrings("numberOfTeams", "int", context.getString(R.string.number_of_teams)))
                    settingStrings.add(SettingStrings("sets", "int", context.getString(R.string.number_of_sets)))
                    settingStrings.add(SettingStrings("pointsPer", "pointsPer", context.getString(R.string.points_for_win_draw_lose)))
                    settingStrings.add(SettingStrings("courts", "courts", context.getString(R.string.courts)))
                    settingStrings.add(SettingStrings("startDate", "time", context.getString(R.string.date_and_time)))
                    settingStrings.add(SettingStrings("playTime", "int", context.getString(R.string.playtime)))
                    settingStrings.add(SettingStrings("refereeString", "String", context.getString(R.string.name_of_referee)))


                }
                "league" -> {

                    // Nine entries: the "doubleEli" set plus isSecondLeg, placed right after
                    // numberOfTeams.
                    settingStrings.add(SettingStrings("sport", "String", context.getString(R.string.name)))
                    settingStrings.add(SettingStrings("numberOfTeams", "int", context.getString(R.string.number_of_teams)))
                    settingStrings.add(SettingStrings("isSecondLeg", "boolean", context.getString(R.string.play_second_leg)))
                    settingStrings.add(SettingStrings("sets", "int", context.getString(R.string.number_of_sets)))
                    settingStrings.add(SettingStrings("pointsPer", "pointsPer", context.getString(R.string.points_for_win_draw_lose)))
                    settingStrings.add(SettingStrings("courts", "courts", context.getString(R.string.courts)))
                    settingStrings.add(SettingStrings("startDate", "time", context.getString(R.string.date_and_time)))
                    settingStrings.add(SettingStrings("playTime", "int", context.getString(R.string.playtime)))
                    settingStrings.add(SettingStrings("refereeString", "String", context.getString(R.string.name_of_referee)))


                }
                "multiSport" -> {

                    // Eight entries with no sets, pointsPer, courts or referee settings.
                    // multiSportSettings is the only entry whose key and second value appear in no
                    // other case.
                    settingStrings.add(SettingStrings("sport", "String", context.getString(R.string.name)))
                    settingStrings.add(SettingStrings("multiSportSettings", "multiSportSettings", context.getString(R.string.set_up_games)))
                    settingStrings.add(SettingStrings("numberOfTeams", "int", context.getString(R.string.number_of_teams)))
                    // Uses the same teamsInFinals key as "withInter" and "withEli", but with "int"
                    // as its second value and the second-round label. Code that reads this entry
                    // by key therefore gets a different second value for this system.
                    settingStrings.add(SettingStrings("teamsInFinals", "int", context.getString(R.string.teams_in_second_round)))
                    // The numberOfGroups key here carries the teams-per-group label, while every
                    // other case gives the same key the number-of-groups label.
                    settingStrings.add(SettingStrings("numberOfGroups", "groups", context.getString(R.string.teams_per_group)))
                    settingStrings.add(SettingStrings("startDate", "time", context.getString(R.string.date_and_time)))
                    settingStrings.add(SettingStrings("playTime", "int", context.getString(R.string.playtime)))
                    settingStrings.add(SettingStrings("breakAfter", "int", context.getString(R.string.break_after_first_round)))


                }
                else -> {
                    // Any nickname outside the seven from getArrayList yields a list holding only
                    // the sport entry.
                    settingStrings.add(SettingStrings("sport", "String",  context.getString(R.string.name)))
                }
            }

            // The caller's own reference already sees the new contents, so the returned value is
            // that same list and not a fresh one.
            return settingStrings
        }
    }

    /**
     * Scans the whole catalogue and keeps the last system whose nickname matches; if none matches,
     * for example because realmSettings.tournament holds a value not in the catalogue, the result
     * stays an empty string.
     */
    fun getTournamentString(context: Context, realmSettings: RealmSettings): String {
        var nameOfTournament = ""
        // Builds the catalogue from a new Tournaments instance, so the display string follows the
        // current resources of the given Context; only the nickname is read from RealmSettings.
        val tournaments: List<TournamentSystem> = Tournaments().getArrayList(context)
        for (tournamentSystem in tournaments){
            if (tournamentSystem.systemNickName == realmSettings.tournament){
                nameOfTournament = tournamentSystem.systemString
            }
        }
        return nameOfTournament
    }

    // Each system's display string is placed at the index given by its number
    fun getTournamentArray(tournamentSystems: List<TournamentSystem>): Array<String?> {

        // The array length comes from the list size, not from the largest number, so every number
        // must lie in 0 until size or the assignment below throws ArrayIndexOutOfBoundsException.
        // With the seven systems from getArrayList the length is 7, and index 3, for example, gets
        // the "singleEli" string.
        val tournamentStringArray = arrayOfNulls<String>(tournamentSystems.size)

        for (tournamentSystem in tournamentSystems){
            // If two systems share a number, the later one overwrites the earlier, and any index
            // that no system names stays null, which is why the array holds nullable strings.
            // Passing only systems 5 and 6 gives a length of 2 and throws on index 5.
            tournamentStringArray[tournamentSystem.number] = tournamentSystem.systemString
        }

        return tournamentStringArray
    }

}
