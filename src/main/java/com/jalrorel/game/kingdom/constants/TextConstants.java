package com.jalrorel.game.kingdom.constants;

/**
 * Text ids of each story scene's pages, in the order SceneStory shows them; -1 marks a gap.
 * The original page lists are not known: each story holds one page, ids from 389 on (after the
 * intro header, 388).
 */
public interface TextConstants {
	/**
	 * Ids run one per constant from 389 to 453 in declaration order. A page added to a story needs
	 * an id that no other constant uses.
	 */
	int[] INTRO = {389};
	int[] STORY10 = {390};
	int[] STORY11 = {391};
	int[] STORY12 = {392};
	int[] STORY13 = {393};
	int[] STORY14 = {394};
	int[] STORY15 = {395};
	int[] STORY16 = {396};
	int[] STORY21 = {397};
	int[] STORY22 = {398};
	int[] STORY23 = {399};
	int[] STORY23A = {400};
	int[] STORY24 = {401};
	int[] STORY25 = {402};
	int[] STORY31 = {403};
	int[] STORY32 = {404};
	int[] STORY33 = {405};
	int[] STORY34 = {406};
	int[] STORY35 = {407};
	int[] STORY36 = {408};
	int[] STORY37 = {409};
	int[] STORY38 = {410};
	int[] STORY39 = {411};
	int[] STORY41 = {412};
	int[] STORY42 = {413};
	int[] STORY43 = {414};
	int[] STORY44 = {415};
	int[] STORY45 = {416};
	int[] STORY46 = {417};
	int[] STORY47 = {418};
	int[] STORY48 = {419};
	int[] STORY49 = {420};
	int[] STORY49A = {421};
	int[] STORY51 = {422};
	int[] STORY52 = {423};
	int[] STORY53 = {424};
	int[] STORY54 = {425};
	int[] STORY55 = {426};
	int[] STORY55A = {427};
	int[] STORY56 = {428};
	int[] STORY57 = {429};
	int[] STORY58 = {430};
	int[] STORY59 = {431};
	int[] STORY61 = {432};
	int[] STORY62 = {433};
	int[] STORY63 = {434};
	int[] STORY64 = {435};
	int[] STORY65 = {436};
	int[] STORY67 = {437};
	int[] STORY68 = {438};
	int[] STORY69 = {439};
	int[] STORY69A = {440};
	int[] STORY71 = {441};
	int[] STORY72 = {442};
	int[] STORY73 = {443};
	int[] STORY74 = {444};
	int[] STORY75 = {445};
	int[] STORY76 = {446};
	int[] STORY76A = {447};
	int[] STORY77 = {448};
	int[] STORY77A = {449};
	int[] STORY78 = {450};
	int[] STORY79 = {451};
	int[] STORY79A = {452};
	/**
	 * 453 is the last id in the run, so a new page would take 454 or above.
	 */
	int[] STORY_FINAL = {453};
}
