/*
 * Keeps a radio group and a RingType tone in step: the constructor takes the group and three
 * button ids from the options views and checks the button for the starting tone, while getTone and
 * setTone translate between the checked id and the tone.
 */
package com.valrino.PathPixLib;

import android.widget.RadioGroup;

class ToneSelector
{
  private final RadioGroup radioGroup;
  private final int mutedId, brightId, fadedId;

  private UserDataStore.RingType toneForId(int selectedId)
  {
    // Any other id, including the -1 a RadioGroup reports when nothing is checked, gives null.
    return (selectedId == mutedId)
      ? UserDataStore.RingType.MUTED
      : (selectedId == brightId)
      ? UserDataStore.RingType.BRIGHT
      : (selectedId == fadedId)
      ? UserDataStore.RingType.FADED
      : null;
  }

  private int idFor(UserDataStore.RingType style)
  {
    int id = 0;

    if (style != null)
    {
      switch (style)
      {
        case MUTED:
          id = mutedId;
          break;
        case BRIGHT:
          id = brightId;
          break;
        case FADED:
          id = fadedId;
          break;
      }
    }

    return id;
  }

  UserDataStore.RingType getTone()
  {
    return toneForId(radioGroup.getCheckedRadioButtonId());
  }

  void setTone(UserDataStore.RingType tone)
  {
    // Returning early when the tone already matches avoids clearing and rechecking the same
    // button.
    if (tone != getTone())
    {
      radioGroup.clearCheck();
      radioGroup.check(idFor(tone));
    }
  }
  
  ToneSelector(OptionsActivity.OptionsViews views, UserDataStore.RingType tone)
  {
    radioGroup = views.toneGroup;
    mutedId = views.mutedButtonId;
    brightId = views.brightButtonId;
    fadedId = views.fadedButtonId;

    radioGroup.check(idFor(tone));
  }
}
