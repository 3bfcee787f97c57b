package com.lanmetra.thechurchapp.handlers.notes;

import com.lanmetra.thechurchapp.FragmentHostActivity;

/**
 * The host of a note's editor screen (NoteHandler's target).
 */
public class NoteActivity extends FragmentHostActivity {
}
