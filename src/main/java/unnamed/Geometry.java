/*
 * Integer helpers for the physics code: wrapping into a fixed period, inclusive tests on {minX,
 * minY, maxX, maxY} boxes, a shift-and-add distance estimate, outline builders and random
 * integers. The square and rectangle builders convert every point with toFixed before returning;
 * the ring builder does not.
 */
package unnamed;

import java.util.Random;

public final class Geometry
{
	private static Random random = new Random();
	
	/**
	 * Brings an angle into 0 to 6588396, the period makeRing also spreads its points over; -1
	 * becomes 6588396 and 6588397 becomes 0. Each loop step moves one period, so far-off values
	 * take many steps.
	 */
	public static int wrapAngle(int angle)
	{
		while (angle < 0)
			angle += 6588397;
		
		while (angle >= 6588397)
			angle -= 6588397;
		
		return angle;
	}
	
	/**
	 * Every comparison is inclusive, so boxes that only touch count as overlapping: {0,0,10,10}
	 * and {10,5,20,20} intersect.
	 */
	public static boolean intersects(int[] bb1, int[] bb2)
	{
		return (bb1[2] >= bb2[0]) && (bb1[0] <= bb2[2]) && (bb1[3] >= bb2[1]) && (bb1[1] <= bb2[3]);
	}
	
	public static boolean contains(int[] bb1, int[] bb2)
	{
		return (bb2[0] >= bb1[0]) && (bb2[1] >= bb1[1]) && (bb2[2] <= bb1[2]) && (bb2[3] <= bb1[3]);
	}
	
	public static boolean containsPoint(int[] bb1, Point p)
	{
		return (p.x >= bb1[0]) && (p.x <= bb1[2]) && (p.y >= bb1[1]) && (p.y <= bb1[3]);
	}
	
	/**
	 * After taking absolute values and swapping so x is the larger, returns about 0.961x + 0.398y
	 * using shifts only. For (3,4) the swap gives x=4, y=3, t=4 and the result 4+1 = 5; for
	 * (100,100) it gives 100-3+37+2 = 136 against an exact 141.
	 */
	public static int approxLength(int x, int y)
	{
		if (x < 0)
			x = -x;
		
		if (y < 0)
			y = -y;
		
		if (x == 0)
			return y;
		
		if (y == 0)
			return x;
		
		if (x < y)
		{
			x ^= y;
			y ^= x;
			x ^= y;
		}
		
		int t = y + (y >> 1);
		return x - (x >> 5) - (x >> 7) + (t >> 2) + (t >> 6);
	}
	
	public static void updateAll(Point[] points)
	{
		for (int i = 0; i < points.length; i++)
			points[i].toFixed();
	}
	
	/**
	 * The radius argument is ignored; the corners are always at 0 and 32.
	 */
	public static Point[] makeSquare(int radius)
	{
		Point shape[] = new Point[]
		{
			new Point(0, 0), 
			new Point(32, 0), 
			new Point(32, 32), 
			new Point(0, 32)
		};
		updateAll(shape);
		return shape;
	}
	
	public static Point[] makeRect(int width, int height, boolean loop)
	{
		Point[] shape = null;
		
		// With loop the origin is repeated as a fifth point so the outline closes; otherwise the
		// four corners run from the origin through (width,0) and (width,height) to (0,height).
		if (loop)
			shape = new Point[]
			{
				new Point(0, 0), 
				new Point(width, 0), 
				new Point(width, height), 
				new Point(0, height), 
				new Point(0, 0)
			};
		else
			shape = new Point[]
			{
				new Point(0, 0), 
				new Point(width, 0), 
				new Point(width, height), 
				new Point(0, height)
			};
		
		updateAll(shape);
		return shape;
	}
	
	public static Point[] makeRing(int radius, int count)
	{
		Point[] shape = new Point[count];
		
		// The long cast keeps i * 6588397 from overflowing int, which would happen from i = 326;
		// with count 10 the first arguments step by 658839 and the radius is scaled by 1024.
		for (int i = 0; i < count; i++)
			shape[i] = new Point((int) ((long) i * 6588397 / count), radius << 10, false);
			
		return shape;
	}
	
	public static int randomInt(int min, int max)
	{
		int r = 0;
		
		if ((r = random.nextInt()) < 0)
			r = -r;
		
		// The result lies in min to max inclusive; randomInt(1, 6) reduces r modulo 6 to 0..5 and
		// returns 1..6.
		r = min + r % (max + 1 - min);
		return r;
	}
	
	/**
	 * Entries rise without ever falling, from 0 to 1024.
	 */
	public static final short sineTable[]  =
		{
			0, 6, 13, 19, 25, 31, 38, 44, 50, 57, 63, 69, 75, 82, 88, 94, 100, 107,
			113, 119, 125, 132, 138, 144, 150, 156, 163, 169, 175, 181, 187, 194,
			200, 206, 212, 218, 224, 230, 237, 243, 249, 255, 261, 267, 273, 279,
			285, 291, 297, 303, 309, 315, 321, 327, 333, 339, 345, 351, 357, 363,
			369, 374, 380, 386, 392, 398, 403, 409, 415, 421, 426, 432, 438, 443, 449,
			455, 460, 466, 472, 477, 483, 488, 494, 499, 505, 510, 516, 521, 526, 532,
			537, 543, 548, 553, 558, 564, 569, 574, 579, 584, 590, 595, 600, 605, 610,
			615, 620, 625, 630, 635, 640, 645, 650, 654, 659, 664, 669, 674, 678, 683,
			688, 692, 697, 702, 706, 711, 715, 720, 724, 729, 733, 737, 742, 746, 750,
			755, 759, 763, 767, 771, 775, 779, 784, 788, 792, 796, 799, 803, 807, 811,
			815, 819, 822, 826, 830, 834, 837, 841, 844, 848, 851, 855, 858, 862, 865,
			868, 872, 875, 878, 882, 885, 888, 891, 894, 897, 900, 903, 906, 909, 912,
			915, 917, 920, 923, 926, 928, 931, 934, 936, 939, 941, 944, 946, 948, 951,
			953, 955, 958, 960, 962, 964, 966, 968, 970, 972, 974, 976, 978, 980, 982,
			983, 985, 987, 989, 990, 992, 993, 995, 996, 998, 999, 1000, 1002, 1003,
			1004, 1006, 1007, 1008, 1009, 1010, 1011, 1012, 1013, 1014, 1015, 1016,
			1016, 1017, 1018, 1018, 1019, 1020, 1020, 1021, 1021, 1022, 1022, 1022,
			1023, 1023, 1023, 1024, 1024, 1024, 1024, 1024, 1024
		};

	/**
	 * Entries rise without ever falling, from 0 to 804.
	 */
	public static final short tanTable[] = 
		{
			0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 44, 48, 52, 56, 60, 64, 68, 72,
			76, 80, 84, 88, 92, 96, 100, 104, 108, 112, 116, 120, 124, 128, 132, 136,
			140, 144, 148, 151, 155, 159, 163, 167, 171, 175, 179, 183, 187, 191, 194,
			198, 202, 206, 210, 214, 218, 221, 225, 229, 233, 237, 240, 244, 248, 252,
			256, 259, 263, 267, 271, 274, 278, 282, 286, 289, 293, 297, 300, 304, 308,
			311, 315, 319, 322, 326, 329, 333, 337, 340, 344, 347, 351, 355, 358, 362,
			365, 369, 372, 376, 379, 383, 386, 390, 393, 397, 400, 403, 407, 410, 414,
			417, 420, 424, 427, 430, 434, 437, 440, 444, 447, 450, 454, 457, 460, 463,
			467, 470, 473, 476, 480, 483, 486, 489, 492, 495, 499, 502, 505, 508, 511,
			514, 517, 520, 523, 526, 529, 532, 535, 538, 541, 544, 547, 550, 553, 556,
			559, 562, 565, 568, 571, 574, 577, 580, 582, 585, 588, 591, 594, 597, 599,
			602, 605, 608, 610, 613, 616, 619, 621, 624, 627, 629, 632, 635, 637, 640,
			643, 645, 648, 651, 653, 656, 658, 661, 663, 666, 669, 671, 674, 676, 679,
			681, 684, 686, 688, 691, 693, 696, 698, 701, 703, 705, 708, 710, 713, 715,
			717, 720, 722, 724, 727, 729, 731, 734, 736, 738, 740, 743, 745, 747, 749,
			752, 754, 756, 758, 760, 762, 765, 767, 769, 771, 773, 775, 777, 780, 782,
			784, 786, 788, 790, 792, 794, 796, 798, 800, 802, 804
		};
}
