package tellevan

import java.awt.Container
import java.awt.Window
import java.awt.event.KeyEvent
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JTable
import javax.swing.JTextField
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Test

/** The dialog to check a mapping by hand: keys mark the pairs, Save keeps the marks, Cancel not */
class MatchUITest {

  static List parts(Container c) {
    c.components.collectMany { [it] + (it instanceof Container ? parts(it) : []) }
  }

  /**
   * Once the dialog shows, selects the first pair (or, given a search, enters it with no row
   * selected), presses the keys and then the button
   */
  static Thread press(List keys, String button, String search = null) {
    Thread.start {
      JDialog d
      while (!(d = Window.windows.find { it instanceof JDialog && it.showing })) sleep 50
      SwingUtilities.invokeAndWait {
        JTable t = parts(d).find { it instanceof JTable }
        try {
          if (search) parts(d).find { it instanceof JTextField }.with { text = search; postActionEvent() }
          else t.setRowSelectionInterval(1, 1)
          keys.each { k -> t.keyListeners*.keyPressed(new KeyEvent(t, KeyEvent.KEY_PRESSED, 0L, 0, k, KeyEvent.CHAR_UNDEFINED)) }
        } finally {
          parts(d).find { it instanceof JButton && it.text == button }.doClick()
        }
      }
    }
  }

  @Test
  void saveKeepsTheMarksAndCancelDropsThem() {
    OI a = new OI(id: '1', source: 'A', attr: [t: 'Meier 2010'])
    OI b = new OI(id: '7', source: 'B', attr: [t: 'Meier 2011'])
    OI c = new OI(id: '8', source: 'B', attr: [t: 'Maier 2010'])
    MR m = new MR().add(a, b, 0.4).add(a, c, 0.9)
    Closure cols = { [T: it.attr.t] }
    // rows: the group of a, then its pairs by similarity: c, b
    Thread t = press([KeyEvent.VK_Q, KeyEvent.VK_A], 'Save')
    assert use(MatchUI) { editMR(m, cols, cols) }.is(m)
    t.join()
    Map marked = [([['1', 'A'], ['8', 'B']]): 2, ([['1', 'A'], ['7', 'B']]): 0]
    assert m.corr == marked
    t = press([KeyEvent.VK_Y], 'Cancel')
    use(MatchUI) { editMR(m, cols, cols) }
    t.join()
    assert m.corr == marked
  }

  @Test
  void searchWithNoRowSelectedStartsAtTheFirstRow() {
    OI a = new OI(id: '1', source: 'A', attr: [t: 'Meier 2010'])
    OI b = new OI(id: '7', source: 'B', attr: [t: 'Null results 2010'])
    MR m = new MR().add(a, b, 0.4)
    Thread t = press([KeyEvent.VK_Q], 'Save', 'null')
    use(MatchUI) { editMR(m, { [T: it.attr.t] }, { [T: it.attr.t] }) }
    t.join()
    assert m.corr == [([['1', 'A'], ['7', 'B']]): 2]
  }
}
