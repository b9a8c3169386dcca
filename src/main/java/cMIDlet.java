import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet
{
  /** Статическое поле класса.
      Созданный экземпляр класса Midlet */
  public static cMIDlet instance;

  /** Статическое поле класса.
      Созданный экземпляр класса GameCanvas */
  public static GameCanvas canvas;

  public cMIDlet()
  {
    // Published before GameCanvas is built, so code run during canvas construction can already
    // reach the midlet through instance.
    instance = this;
    canvas = new GameCanvas();
  }

  public final void pauseApp()
  {
  }

  public final void startApp()
  {
    // startApp also runs on resume after pauseApp, so refresh must cope with repeated calls.
    canvas.refresh();
  }

  public final void destroyApp(boolean p_bUnconditional)
  {
    GameCanvas.exit();

    // Called after GameCanvas.exit so the application manager learns of destruction only once game
    // shutdown has run.
    notifyDestroyed();
  }
}
