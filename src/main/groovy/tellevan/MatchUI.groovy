/*
 * Shows, in a modal Swing dialog, each group from map.eachGroup as a header row built from
 * domAttr, followed by its candidate pairs with ranAttr columns and a similarity, so a user can
 * mark each pair by keyboard. Key presses write a decision code into the row's sim cell and move
 * to the next pair row; search, preview and clipboard copy work on the same table. Save copies
 * every pair row's sim into map.corr, keyed by the pair's id/source lists, while Cancel leaves
 * map.corr unwritten. The method returns map once the dialog is closed.
 */
package tellevan

import groovy.swing.SwingBuilder
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.KeyListener

class MatchUI {

    static MR editMR(self, Map args = null, MR map, domAttr, ranAttr) {
        def tableData = []
        new SwingBuilder().edt {
            dialog(title: 'Manual mapping inspection',
                    modal: true,
                    size: [1600, 1000],
                    show: true) {
                borderLayout()

                label(text: "q=match(2), a=non-match(0), y=not yet decided(9), p=preview, f=search, F3=next search, c=copy title to clipboard", constraints: BorderLayout.NORTH)

                def colNames
                // Column names are taken from the last group's domAttr keys, so every group is
                // expected to yield the same keys; a header row carries ID while pair rows carry
                // corr.
                map.eachGroup { o, m ->
                    tableData << [ID: o.id, obj: o] + domAttr(o)
                    colNames = domAttr(o).keySet()
                    // Reorders the group's m.corr by value, highest first.
                    m.corr = m.corr.sort { a, b -> b.value <=> a.value }
                    m.each { o1, o2, sim ->
                        tableData << [corr: [[o1.id, o1.source], [o2.id, o2.source]], sim: sim, simorig: sim, obj: o2] + ranAttr(o2)
                    }
                }

                def tab, search
                scrollPane() {
                    tab = table(id: 'table01', gridColor: Color.white) {
                        tableModel(list: tableData, id: 'tableModel01') {
                            propertyColumn(header: 'ID', propertyName: 'ID', editable: false, maxWidth: 50)
                            colNames.each {
                                propertyColumn(header: it, propertyName: it, editable: false)
                            }
                            propertyColumn(header: 'sim', propertyName: 'sim', editable: false, maxWidth: 50)
                            // simorig keeps the similarity from before editing, and obj holds the
                            // row's object; width 0 hides both.
                            propertyColumn(header: 'simorig', propertyName: 'simorig', editable: false, maxWidth: 0)
                            propertyColumn(header: 'obj', propertyName: 'obj', editable: false, maxWidth: 0)
                        }
                    }
                }
                // Selects the row, scrolls it into view and repaints so the selection shows at
                // once.
                def doMove = { row ->
                    tab.setRowSelectionInterval(row, row)
                    tab.scrollRectToVisible(new Rectangle(tab.getCellRect(row, 0, true)))
                    tab.repaint()
                }
                // Wraps around the table: with 10 rows and startRow 7 it checks rows 7, 8, 9, then
                // 0 to 6, and selects the first match. Only the domAttr/ranAttr columns are joined
                // and searched, case-insensitively, since indices 1 to count-4 skip ID, sim,
                // simorig and obj.
                def doSearch = { startRow, toSearch ->
                    if (toSearch?.length() > 0) {
                        def lines = (startRow..<tab.getRowCount()) + (0..<startRow)
                        def pos = lines.find { row ->
                            (1..(tab.getColumnCount() - 4)).inject('') { s, col -> s + tab.getModel().getValueAt(row, col) }.toLowerCase().contains(toSearch.toLowerCase())
                        }
                        if (pos != null)
                            doMove(pos)
                    }
                }
                def preview = args?.get('preview')
                tab.addKeyListener(new KeyAdapter() {
                    void keyPressed(KeyEvent e) {
                        println(e.getKeyCode())
                        // The columns end with sim, simorig and obj, so count-3 is sim; q, a and y
                        // store 2, 0 and 9 there.
                        if ([KeyEvent.VK_Q, KeyEvent.VK_A, KeyEvent.VK_Y].contains(e.getKeyCode())) {
                            if (e.getKeyCode() == KeyEvent.VK_Q)
                                tab.getModel().setValueAt(2, tab.getSelectedRow(), tab.getColumnCount() - 3)
                            if (e.getKeyCode() == KeyEvent.VK_A)
                                tab.getModel().setValueAt(0, tab.getSelectedRow(), tab.getColumnCount() - 3)
                            if (e.getKeyCode() == KeyEvent.VK_Y)
                                tab.getModel().setValueAt(9, tab.getSelectedRow(), tab.getColumnCount() - 3)
                            // The move is capped at the last row, so deciding the last pair keeps
                            // the selection there. Example: deciding row 3 when row 4 is a header
                            // moves to row 5.
                            int newRow = Math.min(tab.getRowCount() - 1, tab.getSelectedRow() + 1)
                            // skip group header rows, which carry an ID
                            while (newRow < tab.getRowCount() - 1 && tab.getModel().getValueAt(newRow, 0) != null)
                                newRow++
                            doMove(newRow)
                        }
                        if (e.getKeyCode() == KeyEvent.VK_P && preview) {
                            // count-1 is the hidden obj column, giving the row's object to the
                            // preview closure.
                            def o = tab.getModel().getValueAt(tab.getSelectedRow(), tab.getColumnCount() - 1)
                            if (o != null)
                                preview(o)
                        }
                        if (e.getKeyCode() == KeyEvent.VK_F) {
                            search.requestFocus()
                        }
                        if (e.getKeyCode() == KeyEvent.VK_F3) {
                            // Starts one row below the selection so repeated F3 moves past the
                            // current match.
                            doSearch(tab.getSelectedRow() + 1, search.text)
                        }
                        // Column 1 is the first domAttr/ranAttr column.
                        if (e.getKeyCode() == KeyEvent.VK_C) {
                            Toolkit.getDefaultToolkit().getSystemClipboard().
                                    setContents(new StringSelection(tab.getModel().getValueAt(tab.getSelectedRow(), 1)), null)
                        }
                    }
                } as KeyListener)
                panel(constraints: BorderLayout.SOUTH) {
                    borderLayout()
                    button(text: 'Save', actionPerformed: {
                        // Rows without corr are group headers and are skipped.
                        tableData.each {
                            if (it['corr'] != null)
                                map.corr[it['corr']] = it['sim']
                        }
                        dispose()
                    }, constraints: BorderLayout.WEST)
                    search = textField(actionPerformed: {
                        // Enter starts at the selected row itself, or at the first row when none is
                        // selected, so a match there is kept; focus then returns to the table so the
                        // keys act again.
                        doSearch(Math.max(tab.getSelectedRow(), 0), search.text)
                        tab.requestFocus()
                    }, constraints: BorderLayout.CENTER)
                    button(text: 'Cancel', actionPerformed: {
                        dispose()
                    }, constraints: BorderLayout.EAST)
                }
            }
        }
        // The dialog is modal, so the builder call returns only after Save or Cancel closes it.
        map
    }
}
