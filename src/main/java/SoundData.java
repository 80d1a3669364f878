	/**
	 * Keeps a fixed table of tone-format melody byte arrays; getMelody returns the stored array
	 * itself by zero-based index.
	 */
	final class SoundData
	{

	// Variables
		byte melodies[][] 
			=
		{
				
			{2, 74, 58, 64, 4, 0, 7, 24, -125, -111, 0}
			,
				{2, 74, 58, 64, 4, 0, 7, 24, -125, -111, 0}
			,

		}
		;
		
	// Subroutines
		public SoundData()
		{
		}

		public final int melodyCount()
		{
			return melodies.length;
		}

		public final byte[] getMelody(int x)
		{
			return melodies[x];
		}
	};
