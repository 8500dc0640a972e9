import java.io.IOException;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;

//midi sound resource played on the jdk's sequencer; with no sound device getSequencer fails and
//the clip stays silent: that silent path stands in for the missing device, the game goes on
public final class MidiClip
{
    private Sequencer sequencer;
    
    public MidiClip(String name)
    {
        try
        {
            Sequence sequence = MidiSystem.getSequence(MidiClip.class.getResource("/" + name));
            sequencer = MidiSystem.getSequencer();
            sequencer.open();
            sequencer.setSequence(sequence);
        }
        catch (MidiUnavailableException e)
        {
            //no sound device: stay silent
            sequencer = null;
        }
        catch (InvalidMidiDataException | IOException e)
        {
            throw new IllegalStateException(name, e);
        }
    }
    
    //play the clip from its beginning
    public void play()
    {
        if (sequencer != null)
        {
            sequencer.stop();
            sequencer.setTickPosition(0);
            sequencer.start();
        }
    }
}
